/*
 * Brings the Ai灵记 web page forward after a float click or a notification tap. Both entry points
 * use the same explicit launch Intent for the routed web bridge Activity, pointed at the
 * ai-minutes list URL taken from the server address. A float click first sets the pending-detail
 * mark. It then either fires a PendingIntent or, when the app is in the background and the
 * recorded WebView task still exists, moves that task to the front. The notification path returns
 * an immutable PendingIntent carrying EXTRA_OPEN_DETAIL for the caller to attach.
 */
package com.brivario.microapplication.ai;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.CommonDealUrlUtil;

import com.brivario.microapplication.R;
import com.brivario.microapplication.nodependency.AiRecordSessionFacade;

import io.rong.imkit.utils.RouteUtils;

import java.util.List;

/**
 * Ai灵记 任务拉回/拉起逻辑
 */
public final class AiRecordLaunchHelper {

    private static final String TAG = "AiRecordLaunchHelper";

    /**
     * Separate request codes keep the float and notification PendingIntents apart: both wrap
     * Intents from buildLaunchIntent, so with FLAG_UPDATE_CURRENT a shared code would let one
     * launch replace the other's extras, including EXTRA_OPEN_DETAIL.
     */
    private static final int REQUEST_CODE_FLOAT = 28930;
    private static final int REQUEST_CODE_NOTIFICATION = 28931;

    /** 通知栏点击时携带此标记 */
    public static final String EXTRA_OPEN_DETAIL = "ai_record_open_detail";

    private AiRecordLaunchHelper() { }

    // ==================== URL 构建 ====================

    public static String buildAiRecordListUrl() {
        String rceServer = ServerAddressManager.getInstance().getServerAddress().getRceServer();
        rceServer = rceServer.replace("/api/qfin-api", "");
        Uri rceServerUri = Uri.parse(rceServer);
        return new Uri.Builder()
                .scheme(rceServerUri.getScheme())
                .encodedAuthority(rceServerUri.getEncodedAuthority())
                .appendPath("miniapps")
                .appendPath("ai-minutes")
                .build()
                .toString();
    }

    // ==================== 入口方法 ====================

    /**
     * 悬浮窗点击入口：标记 pendingDetail → 按进程前后台分支拉起。
     * 自带前后台判断，调用方无需关心。
     */
    public static void launchFromFloatClick(Context context) {
        // The mark is set before any branch, so it is in place however the page comes up,
        // including when the task is only moved to the front and no new Intent is delivered.
        AiRecordSessionFacade.getInstance().markPendingDetail();

        // A non-positive id counts as no recorded task and skips the task check.
        int taskId = AiRecordDataManager.getWebViewTaskId();
        // Foreground means the process-wide lifecycle is at least RESUMED; in that state the
        // PendingIntent path is used even if the WebView task still exists.
        boolean inForeground = ProcessLifecycleOwner.get().getLifecycle()
                .getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        Log.d(TAG, "Ai灵记launchFromFloatClick: foreground：" + inForeground );
        if (inForeground) {
            launchFromBackground(context, REQUEST_CODE_FLOAT);
        } else if (taskId > 0 && isTaskAlive(context, taskId)) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Flag 1 is ActivityManager.MOVE_TASK_WITH_HOME. The same move is posted again on the
            // main looper 500 ms later with the captured am and taskId.
            am.moveTaskToFront(taskId, 1);
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> am.moveTaskToFront(taskId, 1),
                    500
            );
        } else {
            // Background with no live task falls back to a fresh launch through the PendingIntent.
            launchFromBackground(context, REQUEST_CODE_FLOAT);
        }
    }

    /**
     * 通知栏点击入口：构造携带 EXTRA_OPEN_DETAIL 标记的 PendingIntent。
     * 无法构造启动 Intent 时返回 null。
     */
    public static PendingIntent createNotificationPendingIntent(Context context) {
        // Null when buildLaunchIntent rejects the URL or finds no routed Activity; callers must
        // handle a null PendingIntent.
        Intent launchIntent = buildLaunchIntent(context);
        if (launchIntent == null) return null;

        // Only this path puts EXTRA_OPEN_DETAIL on the Intent; the float path relies on the
        // session mark instead.
        launchIntent.putExtra(EXTRA_OPEN_DETAIL, true);
        return PendingIntent.getActivity(context, REQUEST_CODE_NOTIFICATION,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ==================== 后台启动 ====================

    private static void launchFromBackground(Context context, int requestCode) {
        Intent launchIntent = buildLaunchIntent(context);
        if (launchIntent == null) return;

        PendingIntent pi = PendingIntent.getActivity(context, requestCode, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // From API 34 the sender must opt in with MODE_BACKGROUND_ACTIVITY_START_ALLOWED for
            // its own start privileges to apply; older versions send with defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                pi.send(null, 0, null, null, null, null, options.toBundle());
            } else {
                pi.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // If the PendingIntent was canceled, the same Intent is started directly; a
            // SecurityException here is logged and the method returns without a launch.
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launchIntent);
            } catch (SecurityException ex) {
                Log.e(TAG, "Fallback startActivity also blocked by BAL", ex);
            }
        }
    }

    // ==================== Intent 构建 ====================

    static Intent buildLaunchIntent(Context context) {
        // Returns null for an empty URL or one failing the domain check, and likewise when no
        // Activity is registered for the route.
        String aiUrl = buildAiRecordListUrl();
        if (TextUtils.isEmpty(aiUrl) || !CommonDealUrlUtil.isValidDomainFromUrl(aiUrl)) {
            SLog.e("Teams-Log", TAG, "invalid ai record url");
            return null;
        }
        Class<?> targetActivity = RouteUtils.getRouteToActivity(
                RouteUtils.RongActivityType.AiRecordWebBridgeViewActivity);
        if (targetActivity == null) {
            SLog.e("Teams-Log", TAG, "AiRecordWebBridgeActivity not registered");
            return null;
        }
        Intent intent = new Intent();
        // Explicit component built from this context's package, so the Intent resolves only to the
        // routed class.
        intent.setComponent(new ComponentName(context, targetActivity));
        intent.putExtra("web_url", aiUrl);
        intent.putExtra(CommonConstant.ConversationConst.TITLE,
                context.getString(R.string.rce_tab_ai_minutes));
        intent.putExtra("need_vpn", false);
        // NEW_TASK lets a non-Activity context start it. SINGLE_TOP with CLEAR_TOP reuses an
        // existing instance: Activities above it are cleared and the Intent goes to it instead of
        // creating another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // ==================== Task 辅助方法 ====================

    private static void moveWebViewTaskToFront(Context context) {
        // Matches the routed class by name against each app task's base Activity and moves the
        // first match to the front. With no route, no tasks or no match, nothing moves.
        Class<?> targetCls = RouteUtils.getRouteToActivity(
                RouteUtils.RongActivityType.AiRecordWebBridgeViewActivity);
        Log.d(TAG, "moveWebViewTaskToFront target="
                + (targetCls == null ? "null" : targetCls.getName()));
        if (targetCls == null) return;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();
        if (appTasks == null || appTasks.isEmpty()) return;
        Log.d(TAG, "moveWebViewTaskToFront appTask count=" + (appTasks == null ? 0 : appTasks.size()));
        for (ActivityManager.AppTask appTask : appTasks) {
            ActivityManager.RecentTaskInfo info = appTask.getTaskInfo();
            if (info == null) continue;
            ComponentName base = info.baseActivity;
            Log.d(TAG, "moveWebViewTaskToFront taskId=" + info.id
                    + " baseActivity=" + (base == null ? "null" : base.getClassName()));
            if (base != null && targetCls.getName().equals(base.getClassName())) {
                appTask.moveToFront();
                Log.d(TAG, "moveWebViewTaskToFront HIT taskId=" + info.id);
                return;
            }
        }
        Log.d(TAG, "moveWebViewTaskToFront NO MATCH");
    }

    /**
     * Scans only this app's own tasks from getAppTasks; true as soon as one task info carries the
     * given id.
     */
    private static boolean isTaskAlive(Context context, int taskId) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask appTask : am.getAppTasks()) {
            if (appTask.getTaskInfo() != null && appTask.getTaskInfo().id == taskId) {
                return true;
            }
        }
        return false;
    }
}
