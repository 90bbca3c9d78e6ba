/*
 * Pauses AI recording when a system phone call, a one-to-one call or a conference takes the
 * microphone, and tells the user at most once per short burst of interruptions. init sets up three
 * entry points: a guard predicate handed to AiRecordManager, EventBus subscriptions for call-SDK
 * events, and a system call-state listener (TelephonyCallback on API 31+, PhoneStateListener below
 * that). Every interrupt path goes through pauseAiRecordForCallAndNotify, which shows a tip only
 * when the manager reports that it paused. The singleton's registration flags and tip timestamp
 * are plain fields with no locking.
 */
package cn.rongcloud.rce.kit.ai;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import cn.rongcloud.common.R;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.ai.AiRecordManager;

import io.rong.callkit.zj.SELBEMEXCallBack;
import io.rong.callkit.zj.call.CallEvent;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.imkit.rcelib.manager.ActivityLifecycleManager;
import io.rong.imkit.utils.RongUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 通话 / 会议期间暂停 AI 录音，避免麦克风抢占
 */
public final class AiRecordCallConflictWatcher {

    private static final String TAG = "AiRecordCallConflict";

    /**
     * Minimum gap between two interrupt tips. If several pause paths fire for one call within 2.5
     * s, only the first shows a tip.
     */
    private static final long INTERRUPT_TIP_DEBOUNCE_MS = 2500L;

    /**
     * Lazy holder: INSTANCE is built on the first getInstance call, and class initialisation
     * guarantees a single instance across threads.
     */
    private static final class Holder {
        private static final AiRecordCallConflictWatcher INSTANCE = new AiRecordCallConflictWatcher();
    }

    public static AiRecordCallConflictWatcher getInstance() {
        return Holder.INSTANCE;
    }

    private PhoneStateListener phoneStateListener;
    private TelephonyCallback telephonyCallback;
    private TelephonyManager telephonyManager;

    /**
     * These flags stop repeated init calls from registering twice. EventBus throws if an already
     * registered subscriber is registered again.
     */
    private boolean telephonyRegistered;
    private boolean eventRegistered;

    /**
     * elapsedRealtime of the last tip shown. It starts at 0, so the first tip shows once the
     * device has been up longer than the debounce window.
     */
    private long lastInterruptTipElapsedMs;

    private AiRecordCallConflictWatcher() {
    }

    /**
     * 初始化：注册 EventBus、系统来电监听、设置通话防护回调
     */
    public void init() {
        // The guard is set on every init call, unlike the flag-protected registrations below.
        AiRecordManager.getInstance().setCallGuard(this::isMicOccupied);
        if (!eventRegistered) {
            EventBus.getDefault().register(this);
            eventRegistered = true;
        }
        // Registration is attempted on each init until it succeeds. A missing READ_PHONE_STATE
        // permission leaves telephonyRegistered false, so a later init after the grant can still
        // register.
        registerTelephonyListener();
        Log.i(TAG, "init ok");
    }

    /**
     * 麦克风是否被单聊通话、会议或系统电话占用
     */
    private boolean isMicOccupied() {
        Context context = MultiDexApp.getContext();
        // True if any of the three sources holds the mic. The system-phone state is queried
        // directly here, not taken from the telephony listener.
        return CallManager.getInstance().isInCall()
                || MeetingManager.getInstance().isInConference()
                || RongUtils.phoneIsInUse(context);
    }

    private void registerTelephonyListener() {
        if (telephonyRegistered) {
            return;
        }
        Context context = MultiDexApp.getContext();
        if (context == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "READ_PHONE_STATE not granted, skip system call listen");
            return;
        }
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerTelephonyCallbackApi31(context);
            } else {
                registerPhoneStateListenerLegacy();
            }
            // Set only after the register call returns, so a SecurityException leaves the flag
            // false and a later init retries.
            telephonyRegistered = true;
        } catch (SecurityException e) {
            Log.e(TAG, "register telephony failed", e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void registerTelephonyCallbackApi31(Context context) {
        telephonyCallback = new SystemCallStateCallback();
        // The context's main executor delivers the callbacks on the main thread.
        telephonyManager.registerTelephonyCallback(context.getMainExecutor(), telephonyCallback);
    }

    @SuppressWarnings("deprecation")
    private void registerPhoneStateListenerLegacy() {
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                onSystemCallStateChanged(state);
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    private void onSystemCallStateChanged(int state) {
        // Only RINGING and OFFHOOK pause. IDLE (no call) returns here, so nothing is resumed by
        // this listener.
        if (state != TelephonyManager.CALL_STATE_RINGING
                && state != TelephonyManager.CALL_STATE_OFFHOOK) {
            return;
        }
        // 接打通时打断灵记
        SLog.d("Teams-Log",
                TAG, 
                "Ai灵记 onSystemCallStateChanged "
                        + "通话接通时打断听记：" 
                        + " system call state=" + state + " → pause ai record", true);
        pauseAiRecordForCallAndNotify("SystemCall");
    }


    /**
     *接打通时打断灵记
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallSdkEvent(CallEvent.sdkListenerEvent event) {
        if (event == null || event.callBack == null) {
            return;
        }
        // Only these two connected callbacks pause. Any other callback carried by the same event
        // type is ignored.
        if (event.callBack == SELBEMEXCallBack.onCallConnected
                || event.callBack == SELBEMEXCallBack.onConnected) {
            SLog.d("Teams-Log",
                    TAG,
                    "Ai灵记 onCallSdkEvent "
                            + "通话接通时打断灵记： " + event.callBack.name(), true);
            pauseAiRecordForCallAndNotify("MeetingOrSingleCall");
        }
    }

    /**
     * 语音通话接通时打断灵记
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallAccepted(CallEvent.notifyAcceptEvent event) {
        SLog.d("Teams-Log",
                TAG, 
                "Ai灵记 onCallAccepted "
                        + "语音接通时打断灵记：", true);
        pauseAiRecordForCallAndNotify("SingleCall");
    }

    private void pauseAiRecordForCallAndNotify(String reason) {
        // When the manager reports false, no tip is shown, so a call that paused nothing stays
        // silent.
        if (!AiRecordManager.getInstance().pauseForCallInterrupt(reason)) {
            return;
        }
        showInterruptedGlobalTip();
    }

    /**
     * 无可用界面时普通 Toast；有界面时弹窗，弹窗失败回退 Toast
     */
    private void showInterruptedGlobalTip() {
        long now = SystemClock.elapsedRealtime();
        // Uses a monotonic clock. With the last tip at 10000 ms, a pause at 11500 ms (gap 1500) is
        // silent, while one at 12600 ms (gap 2600) shows a tip.
        if (now - lastInterruptTipElapsedMs < INTERRUPT_TIP_DEBOUNCE_MS) {
            return;
        }
        // Stamped before display, so a dialog that fails and falls back to a toast still counts
        // toward the debounce.
        lastInterruptTipElapsedMs = now;

        Context appContext = MultiDexApp.getContext();
        String title = appContext.getString(R.string.rce_ai_minutes_interrupted_by_call_title);
        String content = appContext.getString(R.string.rce_ai_minutes_interrupted_by_call_content);
        String confirm = appContext.getString(R.string.comm_text_confirm);

        Activity activity = ActivityLifecycleManager.getInstance().getCurrentActivity();
        // A finishing or destroyed activity cannot host a dialog, so the toast is used directly.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            ToastUtil.showToastLong(content);
            return;
        }
        try {
            // Any exception while building or showing the dialog falls back to a toast with the
            // same content text.
            DialogUtils.singleButtonConfirm(activity, title, content, confirm, null).show();
        } catch (Exception e) {
            Log.w(TAG, "show interrupt dialog failed, fallback toast", e);
            ToastUtil.showToastLong(content);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private final class SystemCallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {

        @Override
        public void onCallStateChanged(int state) {
            AiRecordCallConflictWatcher.this.onSystemCallStateChanged(state);
        }
    }
}
