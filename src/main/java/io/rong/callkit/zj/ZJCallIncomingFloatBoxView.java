/*
 * Shows a system overlay window for an incoming call or meeting invitation, then rings or vibrates
 * by ringer mode and wakes the screen. The single instance from getInstance keeps the window
 * manager, inflated view and isShown flag shared by showFloatBox and hideFloatBox, and isShown
 * stops a second box while one is up. Refusing sends a hangup for plain call invites, stops
 * ringing and ends the call through CallManager. Accepting first needs microphone and camera
 * permission, then opens the call screen or a meeting deep link. Both buttons send a status sync
 * message with status 2 to the current user's own id.
 */
package io.rong.callkit.zj;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.callkit.R;
import io.rong.callkit.message.RMInviteMessage;
import io.rong.callkit.message.ZJCallInviteMessage;
import io.rong.callkit.message.ZJCallStatusSyncMessage;
import io.rong.callkit.message.ZJMeetingCallInviteMessage;
import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.notification.NotificationUtil;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZJCallIncomingFloatBoxView {

    private final String TAG = "ZJCallIncomingFloatBoxView";

    /**
     * Root of the inflated overlay; set in showFloatBox and cleared by hideFloatBox, or when
     * adding it to the window throws.
     */
    private View mView;

    private Context mContext;

    private Vibrator mVibrator;

    /**
     * Window manager the view was added to; hideFloatBox removes the view through this same
     * instance.
     */
    private WindowManager wm;

    /**
     * Guard shared by showFloatBox and hideFloatBox: while true, further showFloatBox calls return
     * at once and hideFloatBox does its cleanup.
     */
    private boolean isShown = false;

    public ZJCallIncomingFloatBoxView() {

    }

    /**
     * Holder idiom: the nested class is initialised on its first access, and JVM class
     * initialisation creates the instance exactly once.
     */
    public static ZJCallIncomingFloatBoxView getInstance() {
        return ZJCallIncomingFloatBoxView.INSTANCE.zjCallFloatBoxView;
    }

    static class INSTANCE {
        private static ZJCallIncomingFloatBoxView zjCallFloatBoxView = new ZJCallIncomingFloatBoxView();
    }

    /**
     * Returns with no effect when messageContent is null or a box is already shown; without
     * overlay permission it only shows a toast. The message type decides what the buttons do,
     * intentUserId receives the hangup, and senderId gives the portrait and the call partner.
     */
    public void showFloatBox(MessageContent messageContent, String intentUserId, String senderId, String pushContent, boolean canDrawOverlays) {
        if (messageContent == null) {
            return;
        }
        if(isShown){
            return;
        }
        if (!canDrawOverlays) {
            ToastUtil.showToastLong(R.string.qf_txt_permission_overlay_alert_content);
            return;
        }
        // Later steps, such as ringer mode, PowerManager, Glide and startActivity, all read
        // mContext, so it is set before any of them run.
        mContext = MultiDexApp.getContext();
        // Set before addView so the guard holds while the window is being attached.
        isShown = true;
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = createLayoutParams(canDrawOverlays);
        mView = View.inflate(mContext, R.layout.rc_incoming_float_box, null);
        if(mView == null)return;
        try {
            // addView can throw, for example when the window type is refused; the catch resets the
            // flag and view so a later call can try again.
            wm.addView(mView, params);
        }catch (Exception e){
            isShown = false;
            mView = null;
            return;
        }
        if(mView == null)return;

        ImageView ivUserPortrait = mView.findViewById(R.id.iv_user_portrait);
        // The portrait loads asynchronously; the callback runs on the UI thread and uses a
        // generated default avatar when the staff portrait URL is empty.
        UserTask.getInstance().getStaffInfo(senderId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                String callerAvatar = staffInfo.getPortraitUrl();
                if (TextUtils.isEmpty(callerAvatar)) {
                    callerAvatar = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                }
                Glide.with(mContext).load(callerAvatar).into(ivUserPortrait);
            }
        });

        TextView tvPushContent = mView.findViewById(R.id.tv_push_content);
        tvPushContent.setText(pushContent);

        ImageButton btnHangup = mView.findViewById(R.id.btn_hangup);
        btnHangup.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Only a ZJCallInviteMessage sends a hangup message; the other invite types just
                // close the box and run the steps below.
                if(messageContent instanceof ZJCallInviteMessage){
                    CallManager.getInstance().sendZJCallHangupMessage(intentUserId,CallDisconnectedReason.REFUSE);
                }else if(messageContent instanceof ZJMeetingCallInviteMessage){
                    // TODO: 发送会议拒绝消息
                }
                // Passing true stops ringing and vibration through stopRingingAndVibrator before
                // the player's own hangup and audio-mode reset.
                hideFloatBox(true);
                //挂断音频
                ZJPlayerManager.getInstance().hangUpStopRinging();
                //重置音频模式
                ZJPlayerManager.getInstance().resetAudioMode();
                sendSyncStatusMessage(2);
                CallManager.getInstance().callHangUp(CallDisconnectedReason.REFUSE, CallManager.DIRECTION.SELF);
            }
        });

        ImageButton btnAccept = mView.findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Both permissions are required: onGranted acts only when the granted list holds
                // exactly two entries.
                final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
                PermissionUtils.permission(permissions)
                        .callback(new PermissionUtils.FullCallback() {
                            @Override
                            public void onGranted(List<String> granted) {
                                if (granted.size() == 2) {
                                    if(mContext!=null){
                                        if(messageContent instanceof ZJCallInviteMessage){
                                            ZJCallInviteMessage zjCallInviteMessage = (ZJCallInviteMessage) messageContent;
                                            final String meetingId = zjCallInviteMessage.getMeetingId();
                                            final String joinPwd = zjCallInviteMessage.getJoinPwd();
                                            final int recordId = zjCallInviteMessage.getRecordId();
                                            CallManager.getInstance().startAcceptedCallActivity(mContext, zjCallInviteMessage.getMediaType(), senderId, meetingId, joinPwd, recordId);
                                            // Passes false, so ringing is not stopped here; the
                                            // meeting branches close the box through joinMeetting,
                                            // which passes true.
                                            hideFloatBox(false);
                                        }else if(messageContent instanceof ZJMeetingCallInviteMessage){
                                            ZJMeetingCallInviteMessage zjMeetingCallInviteMessage = (ZJMeetingCallInviteMessage)messageContent;
                                            final String meetingId = zjMeetingCallInviteMessage.getMeetingNo();
                                            final String joinPwd = zjMeetingCallInviteMessage.getJoinPwd();
                                            joinMeetting(meetingId,joinPwd);
                                        }else if(messageContent instanceof RMInviteMessage){
                                            RMInviteMessage rmInviteMessage = (RMInviteMessage)messageContent;
                                            final String meetingId = rmInviteMessage.getMeetingNo();
                                            final String joinPwd = rmInviteMessage.getJoinPwd();
                                            joinMeetting(meetingId,joinPwd);
                                        }
                                        // Sent after the type branches whenever both permissions
                                        // are granted, even if no branch matched.
                                        sendSyncStatusMessage(2);
                                    }
                                }
                            }

                            @Override
                            public void onDenied(List<String> deniedForever, List<String> denied) {
                                ToastUtil.showToast(R.string.permission_mic_and_camera);
                            }
                        }).request();
                // Runs right after request() returns, without waiting for the callback, so the tip
                // shows whenever either permission is not yet granted at that moment.
                if (!PermissionCheckUtil.checkPermissions(BaseApplication.getContext(), permissions)) {
                    String permissionTip = BaseApplication.getContext().getString(io.rong.imkit.R.string.qf_txt_permission_call_alert_title) + "\n" + BaseApplication.getContext().getString(io.rong.imkit.R.string.qf_txt_permission_call_alert_content);
                    ToastUtil.showToast(permissionTip);
                }
            }
        });
        // Ringing starts only after the view has been attached and both buttons are wired.
        onIncomingCallRinging();
        //通过PowerManager点亮屏幕
        checkScreenStatusByPowerManager();
    }

    /**
     * 加入会议
     */
    private void joinMeetting(String meetingId, String joinPwd) {
        try {
            // Example: meetingId "123" and joinPwd "abc" become JSON holding meetingId, joinPwd
            // and type "join", in HashMap order, which is not fixed. That JSON is URL-encoded and
            // added as the "params" query of the brand scheme's "seal-meeting" URI.
            // appendQueryParameter encodes it once more, so the value in the URI is encoded twice.
            Map<String, String> params = new HashMap();
            params.put("meetingId", meetingId);
            params.put("joinPwd", joinPwd);
            params.put("type", "join");
            Intent intent = new Intent();
            // Required because mContext is the application context, not an Activity, and Android
            // demands a new task for starts from such a context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String encode = URLEncoder.encode(new Gson().toJson(params), "utf8");
            String scheme = Brand.scheme() +"://seal-meeting";
            Uri.Builder uriBuilder = Uri.parse(scheme).buildUpon();
            uriBuilder.appendQueryParameter("action", "seal-meeting");
            uriBuilder.appendQueryParameter("params", encode);
            Uri uri = uriBuilder.build();
            intent.setData(uri);
            mContext.startActivity(intent);
            hideFloatBox(true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the screen is off, a full wake lock with ACQUIRE_CAUSES_WAKEUP turns it on at acquire;
     * the finally block releases the lock right away, also if acquire throws.
     */
    private void checkScreenStatusByPowerManager() {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null){
            return;
        }
        if(!powerManager.isInteractive()){
            PowerManager.WakeLock wakeLock = null;
            try {
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyApp:ScreenOnReceiver");
                wakeLock.acquire();
            } finally {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * 处理收到呼叫，需要显示响铃和振动
     */
    public void onIncomingCallRinging() {
        // State is set before the ringer check, and the INCOMING test below reads it back through
        // CallManager.
        CallManager.getInstance().setCallstate(CallManager.CallState.INCOMING);
        ZJPlayerManager.getInstance().initAudioManager();

        // Silent mode: no sound or vibration. Vibrate mode: vibration only. Any other mode:
        // vibration and the incoming ringtone.
        int ringerMode = NotificationUtil.getInstance().getRingerMode(mContext);
        //静音 铃声+震动 无铃声
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        if (CallManager.getInstance().getCallstate() == CallManager.CallState.INCOMING) {
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                ZJPlayerManager.getInstance().startVibrator();
                return;
            }
            ZJPlayerManager.getInstance().startVibrator();
            ZJPlayerManager.getInstance().startInComingOrHangUpRinging(true);
        }
    }

    /**
     * 生成布局参数
     *
     * @return 生成好的布局参数
     */
    private WindowManager.LayoutParams createLayoutParams(boolean canDrawOverlays) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int type;
        // TYPE_APPLICATION_OVERLAY is required from Android 8.0 (API 26); earlier releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Without overlay permission the type stays at the LayoutParams default, an application
        // window.
        if(canDrawOverlays){
            params.type = type;
        }
        // Not focusable, so key input stays with the app below. Not touch modal, so touches
        // outside the box reach the windows beneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        // 窗口的像素格式（半透明）
        params.format = PixelFormat.TRANSLUCENT;
        // 窗口的宽和高
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 窗口的重心
        params.gravity = Gravity.TOP;
        // 窗口的左上角为原点
        params.x = 0;
        params.y = 0;
        return params;
    }

    /**
     * 隐藏来电悬浮框
     */
    public void hideFloatBox(boolean needStopRinging) {
        // A no-op when no box is shown, so repeated calls are harmless.
        if (isShown) {
            if(needStopRinging){
                ZJPlayerManager.getInstance().stopRingingAndVibrator();
            }
            if(mView!=null){
                // Uses the wm saved in showFloatBox; mView is non-null here only if addView
                // succeeded.
                wm.removeView(mView);
            }
            mView = null;
            isShown = false;
            mVibrator = null;
        }
    }

    public boolean isCallFloatBoxShown() {
        return isShown;
    }

    /**
     * 当前app所有进程中是否存在存在该包名的进程
     */
    public boolean isAppProcessExist(Context context) {
        // True only for a running process that has this process's pid and is named exactly like
        // the package, the default main process name.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        String packageName = context.getPackageName();
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pid == pid && packageName.equals(appProcess.processName)) {
                return true;
            }
        }
        return false;
    }

    private void sendSyncStatusMessage(int status) {
        // Status 2 is sent on both refuse and accept, tagged with the platform string "android".
        ZJCallStatusSyncMessage callSyncMessage = new ZJCallStatusSyncMessage(status, "android");
        // Sent as a private message whose target is the current user's own id from CacheTask.
        RongIM.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, CacheTask.getInstance().getUserId(), callSyncMessage, "", "", null);
    }
}
