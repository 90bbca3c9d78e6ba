/*
 * Singleton hub for Ai灵机 recording, holding the current foreground service, a weakly held pending
 * plugin callback, the pending bind action and an optional call guard. Status queries and
 * snapshots read AiRecordDataManager. Engine, session, listener and float-box calls are forwarded
 * to the current service and do nothing, or return false, when none is set. The service is driven
 * by explicit Intents to SpeechAiRecordService, with action_launch started as a foreground service
 * and action_stop sent as a start command. forceCleanupOnLogout tears these down in sequence and
 * resets the shared state.
 */
package com.brivario.microapplication.ai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.esreport.EsReportUtils;

import com.brivario.microapplication.nodependency.AiRecordBindHost;
import com.brivario.microapplication.nodependency.AiRecordSessionFacade;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

import io.rong.imkit.rcelib.CacheTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AiRecordManager {

    public static final String TAG = "AiRecordManager";

    public static final String EXTRA_MEETING_JOIN_URL = "meetingJoinUrl";

    /**
     * Values for pendingBindAction; within this class the field is only set by callers and reset
     * to PENDING_NONE.
     */
    public static final int PENDING_NONE = 0;
    public static final int PENDING_START = 1;
    public static final int PENDING_BIND_ONLY = 2;
    /**
     * volatile so a value set on one thread is visible to the thread that later consumes it.
     */
    private volatile int pendingBindAction = PENDING_NONE;

    /**
     * Held weakly so the manager does not keep the caller's callback alive; once collected, the
     * pending result is dropped.
     */
    private WeakReference<IPluginCallback> pendingRecordCallbackRef;
    /**
     * Set from outside through setCurrentService; while null, every engine and float-box proxy
     * below does nothing.
     */
    private SpeechAiRecordService currentService;
    private AiRecordCallGuard callGuard;

    public static AiRecordManager getInstance() {
        return Holder.INSTANCE;
    }

    private AiRecordManager() {
    }

    // ==================== 通话保护（宿主提供） ====================

    public void setCallGuard(AiRecordCallGuard guard) { this.callGuard = guard; }

    /**
     * False whenever no guard has been installed, so call protection stays off until the host
     * provides one.
     */
    public boolean isMicOccupiedByCall() {
        return callGuard != null && callGuard.isMicOccupiedByCall();
    }

    // ==================== 转写过程被中断 ====================

    /**
     * 转写过程被中断时调用：打日志 + 暂停转写 + 上报错误。
     *
     * @param errorDetailPrefix ES 错误日志 errorDetail 的前缀，
     *                          实际 errorDetail = 前缀 + ":转写被中断"
     * @return true 表示成功暂停了转写；false 表示无活跃会话或已暂停，调用方无需处理
     */
    public boolean pauseForCallInterrupt(String errorDetailPrefix) {
        // Returns false with no side effects when idle or already paused, so repeated interrupts
        // only pause and report once per pause.
        if (!hasActiveSession() || isPaused()) return false;
        // The interrupted reason is recorded before the pause is requested. Example errorDetail:
        // prefix "phone" yields "phone:转写被中断".
        AiRecordSessionFacade.getInstance().markPauseReasonInterrupted();
        pauseSession();
        SLog.d("Teams-Log", TAG, "Ai灵机转写过程中被中断", true);
        EsReportUtils.getInstance().reportAiMinutesError(
                CacheTask.getInstance().getUserId(),
                AiRecordDataManager.getInstance().getCurTaskId(),
                "Interrupt",
                errorDetailPrefix + ":转写被中断");
        return true;
    }

    // ==================== Engine 公开访问 ====================

    public void setCurrentService(SpeechAiRecordService service) {
        this.currentService = service;
    }



    public boolean isServiceRunning() {
        return currentService != null;
    }

    public SpeechAiRecordService getCurrentService() {
        return currentService;
    }

    // ==================== ServiceConnection 内部 ====================

    public void setPendingBindAction(int action) { this.pendingBindAction = action; }

    public int consumePendingBindAction() {
        // Read-and-reset: returns the last value set and leaves PENDING_NONE, so a second call
        // returns PENDING_NONE until setPendingBindAction runs again.
        int a = pendingBindAction;
        pendingBindAction = PENDING_NONE;
        return a;
    }

    // ==================== Ai灵机 录音回调 ====================

    /**
     * 保存 pendingRecord 回调，供 {@link #completePendingRecord} 延迟回调使用
     */
    public void setPendingRecordCallback(IPluginCallback callback) {
        // A null callback clears the reference instead of wrapping null.
        this.pendingRecordCallbackRef = callback != null
                ? new WeakReference<>(callback) : null;
    }

    public void clearPendingRecordCallback() {
        this.pendingRecordCallbackRef = null;
    }

    /**
     * pendingRecord 回调：回调保存的 onSuccess 后清除
     */
    public void completePendingRecord(int bizCode, String msg) {
        WeakReference<IPluginCallback> ref = pendingRecordCallbackRef;
        // Example: bizCode 0 with a null msg sends {bizCode=0, msg=""}. The reference is cleared
        // afterwards even if the callback was already collected, so each saved callback is
        // answered at most once.
        IPluginCallback callback = ref != null ? ref.get() : null;
        if (callback != null) {
            Map<String, Object> resp = new HashMap<>(2);
            resp.put("bizCode", bizCode);
            resp.put("msg", msg != null ? msg : "");
            callback.onSuccess(resp);
        }
        clearPendingRecordCallback();
    }

    // ==================== Ai灵机 会话状态 ====================

    public boolean hasActiveSession() {
        AiRecordDataManager mgr = AiRecordDataManager.getInstance();
        // Active while recording, paused, or in the transitional "starting" or "stopping" phases,
        // so start-up and shutdown also count as busy.
        return mgr.isRecording() || mgr.isPaused()
                || "starting".equals(mgr.getSessionPhase())
                || "stopping".equals(mgr.getSessionPhase());
    }

    public boolean isBusinessTaskMatch(String taskId) {
        // An empty requested id matches any session, and an empty current id matches any request;
        // only two differing non-empty ids fail, e.g. current "A" against requested "B".
        if (TextUtils.isEmpty(taskId)) return true;
        String current = AiRecordDataManager.getInstance().getBusinessTaskId();
        return TextUtils.isEmpty(current) || TextUtils.equals(current, taskId);
    }

    public Map<String, Object> getSessionStatusSnapshot() {
        AiRecordDataManager mgr = AiRecordDataManager.getInstance();
        Map<String, Object> status = new HashMap<>(6);
        // State comes from resolveStateForStatus; the other five values are read straight from the
        // data manager at call time.
        status.put("state", resolveStateForStatus(mgr));
        status.put("taskId", mgr.getBusinessTaskId());
        status.put("meetingJoinUrl", mgr.getMeetingJoinUrl());
        status.put("startTime", mgr.getSessionStartWallMs());
        status.put("recordingDurationMs", mgr.calcRecordingDurationMs());
        status.put("floatShowing", mgr.isFloatBoxShowing());
        return status;
    }

    /**
     * 悬浮窗是否正在显示，转发到 {@link AiRecordDataManager}。
     */
    public boolean isFloatBoxShowing() {
        return AiRecordDataManager.getInstance().isFloatBoxShowing();
    }

    /** 用户是否处于摘要/转写页面 */
    public boolean isInTranscriptionPage() {
        return AiRecordDataManager.getInstance().isInTranscriptionPage();
    }

    /** 进入/退出摘要/转写页面时调用 */
    public void setInTranscriptionPage(boolean inPage) {
        AiRecordDataManager.getInstance().setInTranscriptionPage(inPage);
    }

    private String resolveStateForStatus(AiRecordDataManager mgr) {
        // Any phase other than "idle" wins over the flags, so "starting" is reported even while
        // recording is set, and a null phase is returned as null. When idle, paused is checked
        // first, so both flags set gives "paused".
        String phase = mgr.getSessionPhase();
        if (!"idle".equals(phase)) {
            return phase;
        }
        if (mgr.isPaused()) {
            return "paused";
        }
        if (mgr.isRecording()) {
            return "recording";
        }
        return "idle";
    }

    public boolean isRecording() {
        return AiRecordDataManager.getInstance().isRecording();
    }

    public boolean isPaused() {
        return AiRecordDataManager.getInstance().isPaused();
    }

    public String getFullTranscript() {
        return AiRecordDataManager.getInstance().getFullTranscript();
    }

    // ==================== Ai灵机 前台服务生命周期 ====================

    public void launchService(Context ctx, String meetingJoinUrl) {
        // The join URL is only copied into the Intent and stored when non-null, so a null argument
        // keeps whatever URL is already stored.
        Intent intent = buildServiceIntent(ctx, "action_launch");
        if (meetingJoinUrl != null) {
            intent.putExtra(EXTRA_MEETING_JOIN_URL, meetingJoinUrl);
            AiRecordDataManager.getInstance().setMeetingJoinUrl(meetingJoinUrl);
        }
        SLog.d("Teams-Log", TAG, "Ai灵记，启动前台服务", true);
        // From API 26 the service is started with startForegroundService, after which it must call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    public void bindService(Context ctx, ServiceConnection conn) {
        SLog.d("Teams-Log", TAG, "Ai灵记绑定前台服务", true);
        // No action is set; BIND_AUTO_CREATE creates the service if it is not already running.
        ctx.bindService(buildServiceIntent(ctx, null), conn, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context ctx, ServiceConnection conn) {
        // Any exception is ignored, such as the IllegalArgumentException unbindService throws for
        // a connection that is not registered.
        try {
            ctx.unbindService(conn);
        } catch (Exception ignored) {
        }
    }

    public void stopService(Context ctx) {
        // Sent as a start command carrying action_stop, so the service receives the request in
        // onStartCommand rather than being stopped directly.
        Intent intent = buildServiceIntent(ctx, "action_stop");
        ctx.startService(intent);
    }

    // ==================== Ai灵机 Engine 操作代理 ====================

    public boolean initializeEngine() {
        // False when no service is set or when the service reports failure.
        return currentService != null && currentService.initializeEngine();
    }

    public void startSession() {
        if (currentService != null) currentService.startSession();
    }

    public void stopSession() {
        if (currentService != null) currentService.stopSession();
    }

    public void pauseSession() {
        if (currentService != null) currentService.pauseSession();
    }

    public void resumeSession() {
        if (currentService != null) currentService.resumeSession();
    }

    public void addListener(TranscriberListener listener) {
        if (currentService != null) currentService.addListener(listener);
    }

    public void removeListener(TranscriberListener listener) {
        if (currentService != null) currentService.removeListener(listener);
    }

    // ==================== Ai灵机 浮窗操作 ====================

    public void showFloatBox() {
        Log.d("1213", "纪听showFloatBox: currentService != null："+(currentService != null));
        if (currentService != null) {
            currentService.showFloatBox();
        }
    }

    public void hideFloatBox() {
        // The shared showing flag is cleared first, whether or not a service is set.
        AiRecordDataManager.getInstance().setFloatBoxShowing(false);
        if (currentService != null) {
            Log.d("AiRecordManager", "Ai灵记hideFloatBox:AiRecordManager ");
            currentService.hideFloatBox();
        }
    }

    // ==================== Ai灵机 登出清理 ====================

    /**
     * 用户登出时强制清理 Ai灵机 所有运行时状态，
     * 并关闭 AiRecordWebBridgeViewActivity（含内嵌的 ai-minutes WebView）。
     */
    public void forceCleanupOnLogout(Context context) {
        // The session is stopped through currentService before that reference is cleared at the
        // end. The service is then sent action_stop and also stopped directly with the application
        // context. Each stop call swallows its own exception. Any other exception ends the
        // sequence early and is only logged, leaving the later resets undone.
        try {
            AiRecordHeartbeatHelper.getInstance().stop();
            RecordingFloatWindowManager.getInstance().hide();
            AiRecordDataManager.getInstance().setFloatBoxShowing(false);

            if (currentService != null) {
                currentService.stopSession();
            }

            finishAiRecordActivity();

            if (context != null) {
                Context appCtx = context.getApplicationContext();
                try {
                    stopService(appCtx);
                } catch (Exception ignored) {
                }
                try {
                    appCtx.stopService(buildServiceIntent(appCtx, null));
                } catch (Exception ignored) {
                }
            }

            // Shared state is reset only after the session, Activity and service have been told to
            // stop.
            clearPendingRecordCallback();
            pendingBindAction = PENDING_NONE;
            AiRecordDataManager.getInstance().clearAll();
            currentService = null;
        } catch (Exception e) {
            Log.e(TAG, "forceCleanupOnLogout error", e);
        }
    }

    /**
     * 关闭 AiRecordWebBridgeViewActivity（含内嵌的 ai-minutes WebView 实例）。
     * <p>
     * 通过 facade 的 bindHost 拿到宿主 Activity，在主线程 finishAndRemoveTask()，
     * 同时移除其 task。
     */
    private void finishAiRecordActivity() {
        AiRecordBindHost host = AiRecordSessionFacade.getInstance().getBindHost();
        // Only a host that is an Activity is finished; any other host, or none, leaves things as
        // they are.
        if (!(host instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) host;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Finishing and destroyed state are checked again on the UI thread because they can change
        // before the posted task runs; finishAndRemoveTask also removes the Activity's task.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            activity.finishAndRemoveTask();
        });
    }

    private Intent buildServiceIntent(Context ctx, String action) {
        // Explicit Intent for SpeechAiRecordService; a null action stays unset, as used by binding
        // and by the direct stop during logout.
        Intent intent = new Intent(ctx, SpeechAiRecordService.class);
        if (action != null) intent.setAction(action);
        return intent;
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * makes that creation thread-safe without locking.
     */
    private static final class Holder {
        private static final AiRecordManager INSTANCE = new AiRecordManager();
    }
}
