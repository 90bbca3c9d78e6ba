/*
 * Starts one-to-one audio or video calls and multi-party calls through RongCallKit. The
 * single-call entry points first check the network, camera and microphone permission, an existing
 * call and an existing conference. A single call needs a meeting room id and join password. Audio
 * reuses the ones cached in CacheTask when there are any; otherwise, and on every video call, they
 * come from GetWayTask.startMeeting behind a loading dialog. If a conference is running, the user
 * is asked first, and confirming ends the conference and then continues the same flow.
 */
package cn.rongcloud.rce.kit.ui.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.rtc.utils.DialogUtils;
import cn.rongcloud.rce.kit.ui.rtc.utils.MeetingEvent;
import cn.rongcloud.rce.kit.ui.rtc.utils.ZJMeetingManager;
import cn.rongcloud.rce.kit.ui.rtc.widget.MeetingPromptDialog;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.RceErrorCode;
import cn.rongcloud.widget.LoadingDialog;

import io.rong.callkit.R;
import io.rong.callkit.RongCallKit;
import io.rong.callkit.zj.ZJCallManager;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.calllib.RongCallCommon;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * @Description 获取会议信息并处理
*/
public class CallContext {

    /**
     * Returns true only when an active network exists and is both connected and available.
     * Otherwise it shows a short toast itself, so callers just return without reporting the
     * failure again.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            return true;
        } else {
            Toast.makeText(context, context.getString(R.string.rc_voip_call_network_error), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * 开始单人语音聊天
     *
     * @param context
     * @param targetId
     */
    public static boolean startSingleAudioCall(final Context context, final String targetId) {
        // The checks run in a fixed order: network, permissions, existing call, existing
        // conference. The first one that fails stops the call and returns false.
        if (!isNetworkAvailable(context)) {
            return false;
        }
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Permissions are only requested when the context is an Activity; with any other Context
        // this step is skipped. Camera and record-audio permission are both requested, even for an
        // audio call.
        if (context instanceof Activity && !PermissionCheckUtil.requestPermissions((Activity) context, permissions)) {
            return false;
        }
        // A one-to-one call already in progress blocks the new one, with a toast.
        if (ZJCallManager.getInstance().isInCall()) {
            ToastUtil.showToast(cn.rongcloud.rce.kit.R.string.rce_call_in_conference);
            return false;
        }
        // In a conference the method returns false at once, and the call is started later from the
        // dialog's confirm callback, so false here means deferred rather than refused. The
        // negative button does nothing and leaves the conference running.
        if (ZJMeetingManager.getInstance().isInConference()) {
            //当前已有会议通话，弹窗提示
            DialogUtils.showMeetingNoStopAndDialCallDialog(context, new MeetingPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {

                    //解除界面的占用mid，防止单人通话的时候弹出浮层
                    EventBus.getDefault().post(new MeetingEvent.FloatBoxEvent(0, null, false, null));
                    // The hang-up comes after the float-box event is posted. The call then goes
                    // through startSingleAudioCallInRoom, so the cached room id is still checked
                    // first.
                    ZJMeetingManager.getInstance().meetingHangUp(false, false);
                    startSingleAudioCallInRoom(context, targetId);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            }).show();
            return false;
        }
        // With no conflict the call setup starts now; true does not guarantee success, because the
        // room request may still fail asynchronously.
        startSingleAudioCallInRoom(context, targetId);
        return true;
    }


    /**
     * 开始单人视频聊天
     *
     * @param context
     * @param targetId
     */
    public static boolean startSingleVideoCall(final Context context, final String targetId) {
        // The gate order matches the audio path, and a false return on the conference branch again
        // means the call is deferred to the dialog.
        if (!isNetworkAvailable(context)) {
            return false;
        }
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (context instanceof Activity && !PermissionCheckUtil.requestPermissions((Activity) context, permissions)) {
            return false;
        }
        if (ZJCallManager.getInstance().isInCall()) {
            ToastUtil.showToast(cn.rongcloud.rce.kit.R.string.rce_call_in_conference);
            return false;
        }
        if (ZJMeetingManager.getInstance().isInConference()) {
            //当前已有会议通话，弹窗提示
            DialogUtils.showMeetingNoStopAndDialCallDialog(context, new MeetingPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    //解除界面的占用mid，防止单人通话的时候弹出浮层
                    EventBus.getDefault().post(new MeetingEvent.FloatBoxEvent(0, null, false, null));
                    ZJMeetingManager.getInstance().meetingHangUp(false, false);
                    // Unlike audio, video always requests a fresh room from the server and never
                    // reads the cached ids.
                    getMeetingRoomId(context, targetId);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            }).show();
            return false;
        } else {
            getMeetingRoomId(context, targetId);
            return true;
        }
    }

    private static void getMeetingRoomId(final Context context, final String targetId) {

        // The dialog is shown before the asynchronous request and dismissed in both onSuccess and
        // onFail, so it closes on either outcome.
        final LoadingDialog loadingDialog = LoadingDialog.create(context);
        loadingDialog.show();
        GetWayTask.getInstance().startMeeting(targetId, new Callback<io.rong.imkit.model.meeting.MeetingEvent.StartMeetingEvent.MeetingInfo>() {
            @Override
            public void onSuccess(io.rong.imkit.model.meeting.MeetingEvent.StartMeetingEvent.MeetingInfo info) {
                loadingDialog.dismiss();
                // Overload resolution picks the private four-argument method, passing the
                // server-issued mrId and joinPwd.
                startSingleVideoCall(context, targetId, info.mrId, info.joinPwd);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                loadingDialog.dismiss();
                // The RceErrorCode is rebuilt as an ErrorCodeResult from its value and message,
                // and ProviderConfig turns it into the reminder text shown; no call is started.
                ToastUtil.showToast(ProviderConfig.getReminderMessage(context, ErrorCodeResult.valueOf(errorCode.getValue(), errorCode.getMessage())));
            }
        });

    }

    private static void startSingleAudioCallInRoom(final Context context, final String targetId) {
        // A null or empty cached meetingId triggers a server request. The cached joinPwd is used
        // as it is whenever meetingId is present, even if the password is empty.
        String meetingId = CacheTask.getInstance().getMeetingId();
        String joinPwd = CacheTask.getInstance().getJoinPwd();
        if (TextUtils.isEmpty(meetingId)) {
            final LoadingDialog loadingDialog = LoadingDialog.create(context);
            loadingDialog.show();
            GetWayTask.getInstance().startMeeting(targetId, new Callback<io.rong.imkit.model.meeting.MeetingEvent.StartMeetingEvent.MeetingInfo>() {
                @Override
                public void onSuccess(io.rong.imkit.model.meeting.MeetingEvent.StartMeetingEvent.MeetingInfo info) {
                    loadingDialog.dismiss();
                    startSingleAudioCall(context, targetId, info.mrId, info.joinPwd);
                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                    loadingDialog.dismiss();
                    ToastUtil.showToast(ProviderConfig.getReminderMessage(context, ErrorCodeResult.valueOf(errorCode.getValue(), errorCode.getMessage())));
                }
            });
        } else {
            // The cached-room path starts the call synchronously and shows no loading dialog.
            startSingleAudioCall(context, targetId, meetingId, joinPwd);
        }
    }

    public static boolean startSingleAudioCall(final Context context,
                                               final String targetId, String meetingId, String joinPwd) {
        // Audio state is saved before RongCallKit takes over, as in the video overload. The method
        // returns true whatever startSingleCall does.
        ZJPlayerManager.getInstance().saveAudioManager();
        RongCallKit.startSingleCall(context,
                targetId, RongCallCommon.CallMediaType.AUDIO, meetingId, joinPwd);
        return true;
    }

    /**
     * 开始单人视频聊天
     *
     * @param context
     * @param targetId
     */
    private static boolean startSingleVideoCall(final Context context,
                                                final String targetId, String meetingId, String joinPwd) {
        //保存音频状态
        ZJPlayerManager.getInstance().saveAudioManager();
        RongCallKit.startSingleCall(context,
                targetId, RongCallCommon.CallMediaType.VIDEO, meetingId, joinPwd);
        return true;
    }


    /**
     * 开始多人通话
     *
     * @param context
     * @param userIdList
     */
    public static void startMultiCall(Context context, ArrayList<String> userIdList, int mediaType) {
        // mediaType is used as an index into CallMediaType.values(), so 0 selects the first
        // declared constant. A negative value, or one at or beyond the number of constants, throws
        // ArrayIndexOutOfBoundsException.
        RongCallKit.startMultiCall(context, userIdList, RongCallCommon.CallMediaType.values()[mediaType]);
    }

    /**
     * 开始多人通话
     *
     * @param context
     * @param userIdList
     */

    private static void startMultiCall(Context context, ArrayList<String> userIdList, ArrayList<String> observerIds, int mediaType) {
        // mediaType is mapped to a CallMediaType by index in the same way; observerIds are passed
        // to RongCallKit together with the user list.
        RongCallKit.startMultiCall(context, userIdList, observerIds, RongCallCommon.CallMediaType.values()[mediaType]);
    }

    private static void startMultiCall(Context context, Conversation.ConversationType conversationType,
                                       String targetId, int mediaType,
                                       ArrayList<String> userIds) {
        // mediaType is mapped by index in the same way; the conversation type, target id and user
        // ids are passed on unchanged.
        RongCallKit.startMultiCall(context, conversationType, targetId, RongCallCommon.CallMediaType.values()[mediaType], userIds);
    }

}
