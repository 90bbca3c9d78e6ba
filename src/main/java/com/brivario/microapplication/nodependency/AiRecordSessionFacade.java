/*
 * Routes recording commands from a web page bridge into the recording manager and its data store,
 * and pushes launch, detail and duration events back to a WebView through the bridge emitter.
 * executeRecord parses the JSON params, binds the calling WebView as the event owner, checks the
 * operation and hands it to one handler per operation. Each handler checks session state, taskId
 * match, service state or permissions in a fixed order, then answers the callback with a coded
 * result map. A weakly held page host supplies the Activity for prompts and service binding. The
 * pending launch, the pending-detail flag and the finish and pause reasons are volatile singleton
 * fields: one caller sets them and a later flush or consume call reads them.
 */
package com.brivario.microapplication.nodependency;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.microapplication.ai.AiRecordDataManager;
import com.brivario.microapplication.ai.AiRecordManager;
import com.brivario.microapplication.ai.RecordingFloatWindowManager;
import com.brivario.microapplication.ai.RomPermissionUtil;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.xuexiang.xaop.util.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * Facade：AI 灵记业务核心入口（单例，不持 Context）
 *
 * <p>统一承载 executeRecord、状态查询、WebView 绑定与 detail 分发。
 *
 * <p>页面通过注册 {@link AiRecordBindHost} 提供 WebView，
 * 由 {@link AiMinutesBridgeEmitter} 向当前 owner WebView 发事件。
 *
 * <p>finishReason / pauseReason 取值：
 * <ul>
 *   <li>finished：转写完成</li>
 *   <li>error：转写失败</li>
 *   <li>manual：手动停止 / 手动暂停（默认值）</li>
 *   <li>interrupted：录音被打断</li>
 * </ul>
 */
public final class AiRecordSessionFacade {

    private static final String TAG = "AiRecordSessionFacade";
    /**
     * Key in the shared data store that is set to true once the positive button of the
     * background-exit prompt is pressed; while it is false the prompt can be shown again.
     */
    private static final String BACKGROUND_EXIT_DIALOG = "backgroundExitDialog";

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches Holder, so creation is
     * lazy and happens once without explicit locking.
     */
    private static final class Holder {
        private static final AiRecordSessionFacade INSTANCE = new AiRecordSessionFacade();
    }

    public static AiRecordSessionFacade getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Held weakly so the singleton does not keep a host Activity alive; once the host is
     * collected, getBindHost returns null and callers treat that as having no page.
     */
    private WeakReference<AiRecordBindHost> bindHostRef;

    // 待推送的 launch/detail（加载详情记录）
    private volatile RemindableMeeting pendingLaunch;
    /**
     * Set by markPendingDetail and cleared by flushPendingDetailIfNeeded before it emits, so a
     * second flush with no new mark sends nothing.
     */
    private volatile boolean pendingDetail;
    private volatile long floatLaunchAtMs;

    // finishReason：manual / finished / error
    // pauseReason：manual / interrupted
    private volatile String pendingFinishReason = "manual";
    /**
     * Starts as manual and returns to manual after each consumePauseReason, so an interrupted
     * reason is handed out once.
     */
    private volatile String pendingPauseReason = "manual";

    private AiRecordSessionFacade() {
    }

    /**
     * Stores a meeting for flushPendingLaunch to send once a page is ready; passing null cancels
     * any queued launch.
     */
    public void setPendingLaunch(@Nullable RemindableMeeting meeting) {
        pendingLaunch = meeting;
    }

    /** 页面就绪后推送待发 launch */
    public void flushPendingLaunch(@Nullable JSBridgeWebView webView) {
        // With a null WebView the launch stays queued, so a later call with a ready page can still
        // send it.
        if (pendingLaunch == null || webView == null) {
            return;
        }
        // While a recording session is active the queued launch is discarded rather than kept, so
        // it cannot replace the running session on the page.
        if (AiRecordManager.getInstance().hasActiveSession()) {
            pendingLaunch = null;
            return;
        }
        AiMinutesBridgeEmitter emitter = AiMinutesBridgeEmitter.getInstance();
        // The WebView is made owner before emitting so the launch event reaches this page.
        emitter.bindOwner(webView);
        emitter.emit(AiMinutesEventBuilder.launch(pendingLaunch));
        pendingLaunch = null;
    }

    /** 注册灵记可见页宿主 */
    public void registerBindHost(@Nullable AiRecordBindHost host) {
        // Hosts that report they are not record hosts are ignored, and any earlier registration
        // stays in place.
        if (host == null || !host.isAiRecordHost()) {
            return;
        }
        bindHostRef = new WeakReference<>(host);
        AiMinutesBridgeEmitter.getInstance().bindHost(host.getBridgeWebView());
    }

    /** 页面离开灵记时解除注册；仅当传入的正是当前宿主时才清除 */
    public void unregisterBindHost(@Nullable AiRecordBindHost host) {
        // Compares by identity: if an older page unregisters after a newer one has registered, the
        // newer host stays bound.
        AiRecordBindHost current = getBindHost();
        if (current != null && current == host) {
            bindHostRef = null;
        }
    }

    @Nullable
    public AiRecordBindHost getBindHost() {
        return bindHostRef != null ? bindHostRef.get() : null;
    }

    public void attachWebView(@Nullable JSBridgeWebView webView) {
        if (webView == null) {
            return;
        }
        // Without an active session there is nothing to route, so the WebView is left unbound.
        if (AiRecordManager.getInstance().hasActiveSession()) {
            AiMinutesBridgeEmitter.getInstance().bindOwner(webView);
        }
    }

    public void detachWebView(@Nullable JSBridgeWebView webView) {
        AiMinutesBridgeEmitter.getInstance().clearOwnerIf(webView);
        // Also drops the pending record callback that continueHandleStart stores before binding
        // the service.
        AiRecordManager.getInstance().clearPendingRecordCallback();
    }

    public Map<String, Object> queryStatus() {
        return AiRecordManager.getInstance().getSessionStatusSnapshot();
    }

    public void executeRecord(@Nullable JSBridgeWebView webView,
                              @Nullable Object params,
                              @Nullable IPluginCallback callback) {
        // A missing WebView is rejected with 40099 before params are read.
        if (webView == null) {
            fail(callback, AiMinutesBizResult.of(40099, "WebView 不可用"));
            return;
        }
        try {
            // A params value that is not a JSONObject throws ClassCastException, and null makes
            // optString throw; both are caught below and returned as 40099 with the exception
            // message. Missing keys give "" or 0, and a 0 duration or timeout is skipped in
            // continueHandleStart.
            JSONObject json = (JSONObject) params;
            String operation = json.optString("operation");
            String taskId = json.optString("taskId");
            String meetingJoinUrl = json.optString("meetingJoinUrl");
            long recordingDurationMs = json.optLong("recordingDurationMs");
            long timeoutMinutes = json.optLong("timeoutMinutes");
            SLog.d("Teams-Log", TAG,"Ai灵记executeRecord: "+ GsonUtil.getInstance().objToJson(json));
            // 桥接 emitter 在所有指令分支之前绑定，使每条指令都能建立 owner 路由
            AiMinutesBridgeEmitter.getInstance().bindOwner(webView);
            // Runs after owner binding, so even a rejected command leaves this WebView as owner;
            // the rejection goes out as a 40099 result map.
            if (!isValidOperation(operation)) {
                success(callback, AiMinutesBizResult.of(40099,
                        "operation 无效，支持 start/pause/stop/liveLeave/liveEnter"));
                return;
            }

            AiRecordDataManager dataManager = AiRecordDataManager.getInstance();
            AiRecordManager recordManager = AiRecordManager.getInstance();
            SLog.d("Teams-Log", TAG, "Ai灵记executeRecord:开始执行指令operation： " + operation,true);
            if (TextUtils.equals(operation, "start")) {
                handleStart(taskId, meetingJoinUrl,
                        recordingDurationMs,timeoutMinutes,
                        dataManager,
                        recordManager,
                        callback);
            } else if (TextUtils.equals(operation, "pause")) {
                handlePause(taskId, dataManager, recordManager, callback);
            } else if (TextUtils.equals(operation, "stop")
                    || TextUtils.equals(operation, "release")) {
                handleStop(taskId, dataManager, recordManager, callback);
            }else if (TextUtils.equals(operation,"liveLeave")){
                handleLiveLeave(taskId,recordManager,callback);
            } else if (TextUtils.equals(operation,"liveEnter")){
                handleLiveEnter(taskId,recordManager,callback);
            }
        } catch (Exception e) {
            success(callback, AiMinutesBizResult.of(40099, e.getMessage()));
        }
    }

    /**
     * Checks run in order: active session (40002), taskId match (40003), overlay permission
     * (40008). Only when all three pass is the page marked as left and the float box shown.
     */
    private void handleLiveLeave(String taskId,AiRecordManager recordManager,IPluginCallback callback) {
        if (!recordManager.hasActiveSession()){
            SLog.d("Teams-Log",TAG,"Ai灵记handleLiveLeave:taskId: "+taskId +" 当前无录制",true);
            success(callback, AiMinutesBizResult.of(40002, "当前无录制"));
            return;
        }
        if (!recordManager.isBusinessTaskMatch(taskId)) {
            SLog.d("Teams-Log",TAG,"Ai灵记handleLiveLeave:taskId: "+taskId +" 不匹配",true);
            success(callback, AiMinutesBizResult.of(40003, "taskId 不匹配"));
            return;
        }

        // canDrawOverlay may also raise a prompt; whatever the user picks, this call answers
        // 40008.
        if (!canDrawOverlay()){
            SLog.d("Teams-Log",TAG,"Ai灵记handleLiveLeave:taskId: "+taskId +" 无悬浮窗权限",true);
            success(callback,AiMinutesBizResult.of(40008,"无悬浮窗权限"));
            return;
        }
        recordManager.setInTranscriptionPage(false);
        recordManager.showFloatBox();
        success(callback, AiMinutesBizResult.ok());
    }
    /**
     * 设置后台退出弹窗
     */
    private boolean setBackgroundExitDialog() {
        // Defaults to false, so the prompt shows until its positive button has been pressed once;
        // the negative button stores nothing, so the prompt can appear again.
        Boolean adsShown = TeamsShareDataManager.getInstance().getBoolean(BACKGROUND_EXIT_DIALOG,false, 3);
        if (!adsShown) {
            AiRecordBindHost bindHost = getBindHost();
            // Returns true only when the prompt was raised on an Activity host; with the flag
            // already set or a non-Activity host it returns false.
            if (bindHost instanceof Activity){
                Activity activity = (Activity) bindHost;
                PermissionDialogUtil.setBackgroundExitDialog(activity, new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        TeamsShareDataManager.getInstance().put(BACKGROUND_EXIT_DIALOG, true, 3);
                        RomPermissionUtil.INSTANCE.goVendorPermissionPage(activity);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * 进入转写页（liveEnter）：
     * 1. 置位 inTranscriptionPage；
     * 2. 仅当悬浮窗当前可见且 taskId 匹配时才隐藏悬浮窗。
     *
     * <p>本方法不重启录音、不停止服务、不重发 detail/launch。</p>
     */
    private void handleLiveEnter(String taskId,AiRecordManager recordManager,IPluginCallback callback){
        // 标记已进入转写页
        recordManager.setInTranscriptionPage(true);
        // Either the manager's own flag or the float window manager reporting visible counts as
        // showing.
        boolean needHide = recordManager.isFloatBoxShowing()
                || RecordingFloatWindowManager.getInstance().isShowing();
        SLog.d("Teams-Log",TAG,"Ai灵记handleLiveEnter:taskId: "+taskId +" 进入转写页面",true);
        // On a taskId mismatch the float box stays visible, yet the callback still receives ok, as
        // it does in every case here.
        if (needHide && recordManager.isBusinessTaskMatch(taskId)) {
            SLog.d("Teams-Log",TAG,"Ai灵记handleLiveEnter hideFloatBox 进入转写页面");
            recordManager.hideFloatBox();
        }
        success(callback, AiMinutesBizResult.ok());
    }

    private void handleStart(String taskId,
                             String meetingJoinUrl,
                             long seedDurationMs,
                             long timeoutMinutes,
                             AiRecordDataManager dataManager,
                             AiRecordManager recordManager,
                             IPluginCallback callback) {

        // 1. 麦克风被通话占用 → 直接返回
        if (recordManager.isMicOccupiedByCall()) {
            SLog.d("Teams-Log",TAG,"Ai灵记开始handleStart: 正在通话中",true);
            success(callback, AiMinutesBizResult.of(40007, "正在通话中"));
            return;
        }

        AiRecordBindHost bindHost = getBindHost();
        // A host that is not an Activity, or one that is finishing or destroyed, cannot show the
        // permission request or bind the service.
        if (!(bindHost instanceof Activity)
                || ((Activity) bindHost).isFinishing()
                || ((Activity) bindHost).isDestroyed()) {
            SLog.d("Teams-Log",TAG,"Ai灵记开始handleStart: bindHost 不可用 host="+bindHost,true);
            success(callback,AiMinutesBizResult.of(40099,"灵记页未就绪，请稍后重试"));
            return;
        }

        Activity activity = (Activity) bindHost;
        // 2. 麦克风权限检查
        if (!hasRecordAudioPermission(activity)) {
            SLog.d("Teams-Log",TAG,"Ai灵记开始handleStart: 麦克风未授权，重新申请（可能被系统收回）",true);
            // 40005 is returned at once, yet the permission request continues; if it is granted,
            // continueHandleStart runs with the same callback and answers it a second time. A
            // denial sends nothing further.
            success(callback, AiMinutesBizResult.of(40005,"麦克风权限未启动哟"));
            recordManager.setInTranscriptionPage(true);
            bindHost.requestRecordAudioPermission(granted -> {
                if (!granted) {
                    return;
                }
                continueHandleStart(taskId, meetingJoinUrl, seedDurationMs, timeoutMinutes, dataManager, recordManager, callback);
            });
            return;
        }
        SLog.d("Teams-Log",TAG,"Ai灵记开始handleStart: 麦克风已授权，继续开录",true);
        continueHandleStart(taskId, meetingJoinUrl, seedDurationMs, timeoutMinutes, dataManager, recordManager, callback);
    }

    /**
     * A null context counts as not granted.
     */
    private static boolean hasRecordAudioPermission(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 权限通过后继续 start/resume 逻辑（拆分出来避免 handleStart 内联回调过深）。
     */
    private void continueHandleStart(String taskId,
                                     String meetingJoinUrl,
                                     long seedDurationMs,
                                     long timeoutMinutes,
                                     AiRecordDataManager dataManager,
                                     AiRecordManager recordManager,
                                     IPluginCallback callback) {
        // Three outcomes: a paused session is resumed, an ongoing recording is reported as ok, and
        // anything else starts a new session. Example: paused, matching taskId, service running
        // gives resume and ok; the same with the service stopped gives 40002.
        SLog.d("Teams-Log",TAG,"Ai灵记开始handleStart: taskId："+taskId +"   ==meetingJoinUrl:"+meetingJoinUrl,true);
        // 3. 已暂停的进行中会话 → 恢复
        if (dataManager.isPaused()) {
            // taskId 不匹配直接拒绝
            if (!recordManager.isBusinessTaskMatch(taskId)) {
                success(callback, AiMinutesBizResult.of(40003, "taskId 不匹配"));
                return;
            }
            // On resume an empty URL keeps the stored one instead of clearing it.
            if (!TextUtils.isEmpty(meetingJoinUrl)) {
                dataManager.setMeetingJoinUrl(meetingJoinUrl);
            }
            // 会话状态依据 service 是否在运行，而非 manager 缓存
            if (!recordManager.isServiceRunning()) {
                success(callback, AiMinutesBizResult.of(40002, "会话已结束，请重新开始"));
                return;
            }
            recordManager.setInTranscriptionPage(true);
            recordManager.resumeSession();
            success(callback, AiMinutesBizResult.ok());
            return;
        }

        // 4. 已在录制 → 幂等返回
        if (dataManager.isRecording()) {
            recordManager.setInTranscriptionPage(true);
            success(callback, AiMinutesBizResult.ok());
            return;
        }

        // 5. meetingJoinUrl 校验（全新开录时必填）
        if (TextUtils.isEmpty(meetingJoinUrl)) {
            success(callback, AiMinutesBizResult.of(40006, "meetingJoinUrl 为空"));
            return;
        }

        // 6. 全新 start：写入业务字段并绑定服务
        dataManager.setBusinessTaskId(taskId);
        // Order matters: timing is reset before the seed is applied, so the reset cannot wipe the
        // seed. Example: recordingDurationMs 90000 seeds 90000 ms into the fresh timing; 0 leaves
        // the reset values.
        dataManager.setMeetingJoinUrl(meetingJoinUrl);

        // 标记启动阶段
        dataManager.markSessionStarting();
        
        // 重置时间相关数据，避免下次录制时数据不一致
        dataManager.resetSessionTiming();
        
        // 用 H5 传入的已录时长作为初始时长
        if (seedDurationMs > 0) {
            dataManager.seedDurationFromH5(seedDurationMs);
            SLog.d("Teams-Log",TAG,"Ai灵记continueHandleStart seedDurationMs="+seedDurationMs,true);
        }

        // 存储超时时间
        if (timeoutMinutes > 0) {
            dataManager.setTimeoutMinutes(timeoutMinutes);
            SLog.d("Teams-Log",TAG,"Ai灵记continueHandleStart timeoutMinutes="+timeoutMinutes,true);
        }
        recordManager.setInTranscriptionPage(true);
        // No ok is sent here; the callback is parked on the manager for the service-bind flow, and
        // requestBind clears it and answers 40099 if the host has gone.
        recordManager.setPendingRecordCallback(callback);
        requestBind(meetingJoinUrl, callback);
    }

    private void handlePause(String taskId,
                             AiRecordDataManager dataManager,
                             AiRecordManager recordManager,
                             IPluginCallback callback) {
        // 仅在录制中且未暂停时可暂停
        if (!dataManager.isRecording() || dataManager.isPaused()) {
            // A paused or idle session answers 40002 before the taskId is checked.
            success(callback, AiMinutesBizResult.of(40002, "当前无录制"));
            return;
        }
        if (!recordManager.isBusinessTaskMatch(taskId)) {
            success(callback, AiMinutesBizResult.of(40003, "taskId 不匹配"));
            return;
        }
        // Code 40002 is reused when the service has stopped, so the page sees the same answer as
        // for no recording.
        if (!recordManager.isServiceRunning()) {
            success(callback, AiMinutesBizResult.of(40002, "当前无录制"));
            return;
        }
        SLog.d("Teams-Log",TAG,"Ai灵记handlePause: taskId："+taskId +"   暂停",true);
        recordManager.pauseSession();
        success(callback, AiMinutesBizResult.ok());
    }

    private void handleStop(String taskId,
                            AiRecordDataManager dataManager,
                            AiRecordManager recordManager,
                            IPluginCallback callback) {
        // 手动停止 → finishReason=manual
        markStopRequested();

        // 未在录制时直接回包
        if (!dataManager.isRecording() && !dataManager.isPaused()) {
            SLog.d("Teams-Log",TAG,"Ai灵记handleStop: taskId："+taskId +"  当前无录制",true);
            success(callback, AiMinutesBizResult.of(40002, "当前无录制"));
            return;
        }
        if (!recordManager.isBusinessTaskMatch(taskId)) {
            SLog.d("Teams-Log",TAG,"Ai灵记handleStop: taskId："+taskId +"  不匹配",true);
            success(callback, AiMinutesBizResult.of(40003, "taskId 不匹配"));
            return;
        }

        // 标记停止阶段，防止重复停止
        dataManager.markSessionStopping();

        // 服务已不在跑：清理内存状态并回包成功
        if (!recordManager.isServiceRunning()) {
            // The service is already gone, so the session is taken straight to idle and its data
            // cleared, letting the next start begin fresh.
            dataManager.markSessionIdle();
            dataManager.clearAll();
            recordManager.clearPendingRecordCallback();
            success(callback, AiMinutesBizResult.ok());
            return;
        }

        // The pending start callback is dropped after the stop, so it is not answered from this
        // session later.
        recordManager.stopSession();
        recordManager.clearPendingRecordCallback();
        success(callback, AiMinutesBizResult.ok());
    }

    /**
     * 进入灵记页面时补发待推送数据
     */
    public void onPageResume() {
        // When a host is registered, the emitter host is rebound, the host may rebind the service,
        // and the owner is set if a session is active.
        AiRecordBindHost bindHost = getBindHost();
        if (bindHost != null) {
            AiMinutesBridgeEmitter.getInstance().bindHost(bindHost.getBridgeWebView());
            bindHost.rebindAiRecordIfNeeded();
            attachWebView(bindHost.getBridgeWebView());
        }
        // 延迟发送detail数据
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            flushPendingDetailIfNeeded();
        }, 300);
    }

    private static String mapBridgeEvent(String event) {
        // Maps the event name recording to resumed; every other name passes through unchanged.
        if ("recording".equals(event)) {
            return "resumed";
        }
        return event;
    }

    //发送detail数据
    public void onFloatDetailClick() {
       // Sends nothing unless markPendingDetail was called since the last flush.
       flushPendingDetailIfNeeded();
    }

    private static boolean isValidOperation(String operation) {
        // Case-sensitive exact match against six names; TextUtils.equals also accepts null, which
        // matches none of them.
        return TextUtils.equals(operation, "start")
                || TextUtils.equals(operation, "pause")
                || TextUtils.equals(operation, "stop")
                || TextUtils.equals(operation, "release")
                || TextUtils.equals(operation,"liveLeave")
                || TextUtils.equals(operation,"liveEnter");
    }

    /**
     * The host binds the service with the URL and the callback, so the start result comes from
     * that bind flow.
     */
    private void requestBind(String meetingJoinUrl, IPluginCallback callback) {
        AiRecordBindHost bindHost = getBindHost();
        if (bindHost == null) {
            AiRecordManager.getInstance().clearPendingRecordCallback();
            success(callback, AiMinutesBizResult.of(40099,
                    "请先打开AI灵记页面"));
            return;
        }
        bindHost.bindAiRecordService(meetingJoinUrl, callback);
    }

    /**
     * With a null callback the result map is dropped.
     */
    private static void success(@Nullable IPluginCallback callback, Map<String, Object> result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    private static void fail(@Nullable IPluginCallback callback, Map<String, Object> result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    // -------------------- finishReason / pauseReason --------------------

    public void markStopRequested() {
        // Resets the finish reason to manual, the value used for a user-requested stop.
        pendingFinishReason = "manual";
    }

    public void markFinishReasonError() {
        pendingFinishReason = "error";
    }

    public void markFinishReasonFinished() {
        pendingFinishReason = "finished";
    }

    public void markPauseReasonInterrupted() {
        pendingPauseReason = "interrupted";
    }

    public String getPendingPauseReason() {
        return pendingPauseReason;
    }



    /**
     * Reads the finish reason without resetting it, unlike consumeFinishReason.
     */
    @NonNull
    public String resolveFinishReason() {
        return pendingFinishReason;
    }

    /** 消费 pause 原因；返回并重置 */
    public String consumePauseReason() {
        // Returns the stored reason and resets it to manual, so each recorded interruption is
        // reported once.
        String reason = pendingPauseReason;
        pendingPauseReason = "manual";
        return reason;
    }

    /** 消费停止原因；返回并重置 */
    public String consumeFinishReason() {
        // Returns the stored reason and resets it to manual; a later stop with no error or
        // finished mark reports manual.
        String reason = pendingFinishReason;
        pendingFinishReason = "manual";
        return reason;
    }

    /**
     * 检查悬浮窗权限
     */
    private boolean canDrawOverlay() {
        // With an Activity host the check goes through the dialog helper, whose prompt can open
        // the system overlay settings; otherwise Settings.canDrawOverlays is checked with the
        // application context and no prompt is shown.
        AiRecordBindHost bindHost = getBindHost();
        if (bindHost instanceof Activity){
            Activity activity = (Activity) bindHost;
            return PermissionDialogUtil.canOverlayFloatBox(activity, new PromptDialog.OnPromptButtonClickedListener() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onPositiveButtonClicked() {
                    // Opens the system screen for granting overlay permission to this package,
                    // with request code 0.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, 0);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
        }else {
           return Settings.canDrawOverlays(MultiDexApp.getContext());
        }
    }

    /**
     * 检查麦克风权限
     */
    private boolean canUseMicrophone() {
        // 基础权限预检
        boolean micPermission = PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO);
        if (micPermission) {
            return true;
        }
        // When permission is missing, an Activity host gets the helper's prompt, which can open
        // this app's system details page; without an Activity the result is false.
        AiRecordBindHost bindHost = getBindHost();
        if (bindHost instanceof Activity){
            Activity activity = (Activity) bindHost;
            return PermissionDialogUtil.canUseMicrophone(activity, new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, 0);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
        }
        return false;
    }

    /** 标记有待下发的详情事件；flushPendingDetailIfNeeded 发送后清除标志 */
    public void markPendingDetail() {
        pendingDetail = true;
    }

    public void flushPendingDetailIfNeeded() {
        Log.d("1213","Ai灵记handleLiveEnter flushPendingDetailIfNeeded:发送详情：pendingDetail= "+pendingDetail);
        if (!pendingDetail) {
            return;
        }
        // The flag is cleared before emitting, so a detail is sent once per mark even if the emit
        // steps fail.
        pendingDetail = false;
        // The float box is hidden and the page marked as transcription before the detail goes out,
        // and the emitter host is rebound to the current page's WebView.
        AiRecordManager.getInstance().hideFloatBox();
        AiRecordManager.getInstance().setInTranscriptionPage(true);
        AiRecordBindHost bindHost = getBindHost();
        if (bindHost != null) {
            AiMinutesBridgeEmitter.getInstance().bindHost(bindHost.getBridgeWebView());
        }
        String taskId = AiRecordDataManager.getInstance().getBusinessTaskId();
        Log.d("1213","Ai灵记handleLiveEnter flushPendingDetailIfNeeded:发送详情：taskId= "+taskId);
        // The detail carries the taskId held in the data manager, and a duration event for the
        // same task follows it.
        AiMinutesBridgeEmitter.getInstance().emitDetail(AiMinutesEventBuilder.detail(taskId));
        emitDuration();
    }

    private void emitDuration() {
        AiRecordDataManager dataManager = AiRecordDataManager.getInstance();
        // Sends the stored taskId together with the duration the data manager computes at this
        // moment.
        AiMinutesBridgeEmitter.getInstance().emit(AiMinutesEventBuilder.duration(
                dataManager.getBusinessTaskId(),
                dataManager.calcRecordingDurationMs()));
    }
}
