package io.rong.callkit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.widget.LoadingDialog;

import io.rong.callkit.util.DialogUtils;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.callkit.zj.call.CallStartInfo;
import io.rong.callkit.zj.meeting.MeetingEvent;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.callkit.zj.widget.MeetingPromptDialog;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.utilities.PermissionCheckUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Starts a one-to-one voice or video call with a user: checks the network, the microphone and
 * camera permissions and whether a call or meeting is running, asks the server for the call's
 * conference room, then opens the call screen, which invites the user.
 */
public class CallContext {

    /**
     * On failure the network-error toast is shown here, so callers only return.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            return true;
        }
        Toast.makeText(context, context.getString(R.string.rc_voip_call_network_error), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * 开始单人语音通话
     */
    public static boolean startSingleAudioCall(Context context, String targetId) {
        return startSingleCall(context, targetId, CallMediaType.AUDIO);
    }

    /**
     * 开始单人视频通话
     */
    public static boolean startSingleVideoCall(Context context, String targetId) {
        return startSingleCall(context, targetId, CallMediaType.VIDEO);
    }

    /**
     * Returns whether the call was started right away. With a meeting running, the user is asked
     * first; the call then starts (after leaving the meeting) only on confirmation, and false is
     * returned.
     */
    private static boolean startSingleCall(final Context context, final String targetId, final CallMediaType type) {
        if (!isNetworkAvailable(context)) {
            return false;
        }
        // Audio calls need the camera as well: the call can be switched to video.
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (context instanceof Activity && !PermissionCheckUtil.requestPermissions((Activity) context, permissions)) {
            return false;
        }
        if (CallManager.getInstance().isInCall()) {
            ToastUtil.showToast(R.string.rce_call_in_conference);
            return false;
        }
        if (MeetingManager.getInstance().isInConference()) {
            DialogUtils.showMeetingNoStopAndDialCallDialog(context, new MeetingPromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // The meeting's floating window is closed and the meeting left before the call.
                    EventBus.getDefault().post(new MeetingEvent.FloatBoxEvent(0));
                    MeetingManager.getInstance().meetingHangUp(false, false);
                    requestCallRoom(context, targetId, type);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            }).show();
            return false;
        }
        requestCallRoom(context, targetId, type);
        return true;
    }

    /**
     * Every call gets a new conference room (id and password) and a call record id from the
     * server.
     */
    private static void requestCallRoom(final Context context, final String targetId, final CallMediaType type) {
        final LoadingDialog loadingDialog = LoadingDialog.create(context);
        loadingDialog.show();
        GetWayTask.getInstance().startMeeting(targetId,
                new Callback<io.rong.imkit.model.meeting.MeetingEvent.StartMeetingEvent.MeetingInfo>() {
                    @Override
                    public void onSuccess(io.rong.imkit.model.meeting.MeetingEvent.StartMeetingEvent.MeetingInfo info) {
                        loadingDialog.dismiss();
                        // The audio state is saved so it can be restored when the call ends.
                        ZJPlayerManager.getInstance().saveAudioManager();
                        CallManager.getInstance().recordId = info.recordId;
                        CallStartInfo startInfo = new CallStartInfo();
                        startInfo.setCallMediaType(type);
                        startInfo.setTargetId(targetId);
                        startInfo.setMeetingId(info.mrId);
                        startInfo.setJoinPwd(info.joinPwd);
                        startInfo.setRecordId(info.recordId);
                        ZJCallIntent.startOutGoingPage(context, startInfo);
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        loadingDialog.dismiss();
                        ToastUtil.showToast(R.string.call_failed);
                    }
                });
    }
}
