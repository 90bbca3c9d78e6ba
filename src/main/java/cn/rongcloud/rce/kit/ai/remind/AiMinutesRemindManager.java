/*
 * Keeps one in-process pool of remindable meetings and decides when to show a meeting reminder.
 * The pool is built from a server schedule list and, when READ_CALENDAR is granted, from calendar
 * events. refresh starts one or two async requests, and a RefreshSession waits for both.
 * applyRefreshResult merges the results, falling back to existing pool entries for a failed
 * source, and commitPool replaces the pool on the main thread, reschedules alarms, starts or stops
 * the keep-alive service and shows the first in-window meeting. Lifecycle onStart, alarm callbacks
 * and service ticks also read the pool, which is guarded by synchronizing on the list itself. The
 * refreshToken counter lets refresh results that were overtaken by a newer refresh, a logout or a
 * day reset be dropped.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.register.CalendarEventInfo;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.ui.web.AiRecordWebBridgeActivity;
import cn.rongcloud.utils.GsonUtil;

import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.ScheduleEventInfo;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.utils.RouteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AI 灵记会前/会中提醒单例：聚合会议+日历并统一门控。
 */
public final class AiMinutesRemindManager implements DefaultLifecycleObserver {

    private static final String TAG = "AiMinutesRemindMgr";

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this nested class, and class
     * loading ensures it is created once.
     */
    private static class RemindViewHolder {
        private static final AiMinutesRemindManager INSTANCE = new AiMinutesRemindManager();
    }

    public boolean isCalendarPermissionDialogShowing() {
        return calendarPermissionDialogShowing;
    }

    /**
     * onStart resets this flag to false whenever the app comes back to the foreground after the
     * cold start.
     */
    public void setCalendarPermissionDialogShowing(boolean calendarPermissionDialogShowing) {
        this.calendarPermissionDialogShowing = calendarPermissionDialogShowing;
    }

    /**
     * Incremented by refresh, onLogout and clearForNewDay. Each refresh keeps its own value, and
     * both applyRefreshResult and commitPool drop their result if the counter has moved. For
     * example, a refresh holds token 5 and a logout raises the counter to 6, so the late response
     * for 5 is ignored.
     */
    private final AtomicInteger refreshToken = new AtomicInteger(0);
    /**
     * This field and the collaborators below stay null until doInit runs, which is why several
     * methods check initialized or null first.
     */
    private Context appContext;
    private boolean initialized;
    private AiMinutesRemindShownStore shownStore;
    private AiMinutesRemindRepository repository;
    private AiMinutesRemindAggregator aggregator;
    private AiMinutesRemindFilter filter;
    private AiMinutesRemindScheduler scheduler;
    private AiMinutesRemindNotifier notifier;
    private CalendarPermissionRequester calendarPermissionRequester;
    /**
     * Every read and write synchronizes on this list. Readers copy a snapshot under the lock
     * before calling filter or notifier.
     */
    private final List<RemindableMeeting> pool = new ArrayList<>();
    /**
     * Init work and pool commits are posted here, so they run on the main thread in the order they
     * were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts true and is set back to true by onLogout. While it is true, onStart skips the
     * foreground refresh until finishColdStartLaunch clears it.
     */
    private volatile boolean coldStartLaunchPending = true;
    private volatile boolean calendarPermissionDialogShowing = false;
    /**
     * Set by refresh and zeroed by onLogout and clearForNewDay. isDayChanged compares
     * lastRefreshDate against today's date.
     */
    private long lastRefreshMs;
    private String lastRefreshDate;

    private AiMinutesRemindManager() {}

    public static AiMinutesRemindManager getInstance() {
        return RemindViewHolder.INSTANCE;
    }

    /** 应用进程内是否已初始化。 */
    public boolean isInitialized() {
        return initialized;
    }

    /** 在主线程初始化，应用处于前台时立即刷新日程池。 */
    public void initAndRefresh(Context context) {
        // Posted so that doInit, which registers a lifecycle observer, runs on the main thread.
        // The refresh happens here only if the process is already at least STARTED.
        mainHandler.post(()->{
            doInit(context);
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                Log.d(TAG, "日程initAndRefresh: ");
                onAppForeground();
            }
        });
    }

    public void init(Context context, Runnable needRefresh) {
        // Same posted init as initAndRefresh, but the refresh decision is left to the caller's
        // runnable. It runs after doInit on the main thread, and a null runnable is skipped.
        mainHandler.post(() -> {
            doInit(context);
            if (needRefresh != null) {
                needRefresh.run();
            }
        });
    }

    /** 确保已 init，并注册 AI 灵记 Web 页面路由。 */
    public void ensureInitialized(Context context) {
        // Unlike the two posted variants, this runs doInit on the calling thread.
        doInit(context);
        ensureRouteRegistered();
    }

    /**
     * Returns at once if already initialized, so repeat calls are harmless. filter and notifier
     * share the same shownStore, and initialized is set only after the observer is registered.
     */
    private void doInit(Context context) {
        if (initialized) {
            return;
        }
        appContext = context.getApplicationContext();
        shownStore = new AiMinutesRemindShownStore();
        repository = new AiMinutesRemindRepository();
        aggregator = new AiMinutesRemindAggregator();
        filter = new AiMinutesRemindFilter(shownStore);
        scheduler = new AiMinutesRemindScheduler(appContext);
        notifier = new AiMinutesRemindNotifier(appContext, shownStore);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        initialized = true;
        Log.d(TAG, "日程initialized");
    }

    /**
     * App 回到前台时刷新提醒池（冷启动流程未结束时忽略）。
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        android.util.Log.w(TAG,"Ai灵记 onStart ignored, coldStartLaunchPending=" + coldStartLaunchPending);
        // Foreground events that arrive before finishColdStartLaunch are skipped completely,
        // including the flag reset below.
        if (coldStartLaunchPending) {
            return;
        }
        if (calendarPermissionDialogShowing) {
            calendarPermissionDialogShowing = false;
        }
        onAppForeground();
    }

    /**
     * Starts the keep-alive service if any unshown meeting is in its reminder window, and stops it
     * otherwise. Does nothing before init.
     */
    private void syncKeepAliveService() {
        if (!initialized || appContext == null) {
            return;
        }
        if (hasPollTargets()) {
            AiMinutesRemindKeepAliveService.start(appContext);
        } else {
            stopKeepAliveService();
        }
    }

    private void stopKeepAliveService() {
        if (appContext == null) {
            return;
        }
        AiMinutesRemindKeepAliveService.stop(appContext);
    }

    /**
     * Gates run in this order: initialized, the "aiminutes" permission, then the forbid flag. If
     * any gate fails, the method returns without touching the pool. If the date changed since the
     * last refresh, the pool and alarms are wiped; otherwise only ended meetings are dropped. A
     * fresh refresh follows in both cases.
     */
    public void onAppForeground() {
        if (!initialized) {
            return;
        }
        if (!UniformAuth.getInstance().hasPermission("aiminutes")) {
            return;
        }
        if (TeamsCacheUtil.getInstance().getTeamsForbidReadBookMeetings()) {
            return;
        }
        Log.d(TAG, "Ai灵记日程onAppForeground 回前台: ");
        shownStore.clearStale();
        if (isDayChanged()) {
            Log.d(TAG, "day changed, clear stale pool and alarms");
            clearForNewDay();
        } else {
            cleanExpiredFromPool();
        }
        refresh();
    }

    /** 拉取接口并重算提醒池。 */
    public void refresh() {
        if (!initialized) {
            return;
        }
        // The token is taken first, so any response still in flight from an earlier refresh is
        // discarded later.
        final int token = refreshToken.incrementAndGet();
        lastRefreshMs = System.currentTimeMillis();
        lastRefreshDate = AiMinutesRemindTime.todayDate(lastRefreshMs);
        // Calendar events are requested only when READ_CALENDAR is granted. Otherwise the session
        // counts the calendar side as done with calendarOk false, so applyRefreshResult keeps the
        // calendar-only entries already in the pool.
        final boolean needCalendar = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;

        RefreshSession session = new RefreshSession(token, needCalendar);
        Log.d(TAG, "日程refresh token=" + token + " calendar=" + needCalendar);

        // Both requests report to the same session. Whichever callback arrives last triggers
        // applyRefreshResult on that callback's thread.
        repository.requestScheduleList(new ResultCallBack<List<ScheduleEventInfo>>() {
            @Override
            public void onResponse(List<ScheduleEventInfo> response) {
                //  1)请求会议日程列表
                Log.e(TAG, "日程schedule onResponse: "+ GsonUtil.getInstance().objToJson(response));
                session.onSchedule(response, true);
            }

            @Override
            public void onError(ErrorCodeResult result) {
                Log.e(TAG, "日程schedule list error: " + result.errorMsg);
                session.onSchedule(null, false);
            }
        });

        if (needCalendar) {
            repository.requestCalendarEvents(new ResultCallBack<List<CalendarEventInfo>>() {
                @Override
                public void onResponse(List<CalendarEventInfo> response) {
                    Log.e(TAG, "日程calendar list onResponse: "+ GsonUtil.getInstance().objToJson(response));
                    session.onCalendar(response, true);
                }

                @Override
                public void onError(ErrorCodeResult result) {
                    Log.e(TAG, "calendar list error: " + result.errorMsg);
                    session.onCalendar(null, false);
                }
            });
        }
    }

    private List<ScheduleEventInfo> keepTodaySchedules(List<ScheduleEventInfo> input) {
        List<ScheduleEventInfo> out = new ArrayList<>();
        String today = AiMinutesRemindTime.todayDate(System.currentTimeMillis());
        for (ScheduleEventInfo item : input) {
            if (item == null) {
                continue;
            }
            if (today.equals(item.getBeginDate())) {
                out.add(item);
            }
        }
        return out;
    }

    private static boolean isOfflineMeeting(ScheduleEventInfo info) {
        if (info == null) {
            return false;
        }
        if (info.getSourceType() != MeetingEnum.SOURCE_TYPE_MEETING.code) {
            return false;
        }
        try {
            return Integer.parseInt(info.getMeetingType()) == MeetingEnum.MEETING_TYPE_OFFLINE.code;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds the new pool from fresh data, using the old pool for any source that failed. For
     * example, if the schedule list succeeds and the calendar fails, schedule meetings come from
     * the response. Calendar meetings are then the old pool entries tagged "calendar" but not
     * "schedule", because entries tagged with both come back through the schedule list.
     */
    private void applyRefreshResult(int token,
                                    List<ScheduleEventInfo> schedules,
                                    boolean scheduleOk,
                                    List<CalendarEventInfo> calendars,
                                    boolean calendarOk) {
        if (refreshToken.get() != token) {
           return;
        }
        // When both sources failed, the pool, alarms and service are left as they were.
        if (!scheduleOk && !calendarOk) {
            return;
        }
        // A source that reports ok but returns a null list is treated as failed and falls back to
        // the pool.
        boolean hasSchedule = scheduleOk && schedules != null;
        boolean hasCalendar = calendarOk && calendars != null;

        List<RemindableMeeting> scheduleFromPool = new ArrayList<>();
        if (!hasSchedule) {
            synchronized (pool) {
                // 1) 先从 pool 里获取会议日程的日程数据进行暂存
                for (RemindableMeeting m : pool) {
                    if (m != null && m.sources.contains("schedule")) {
                        scheduleFromPool.add(m);
                    }
                }
            }
        }
        List<RemindableMeeting> calendarFromPool = new ArrayList<>();
        if (!hasCalendar) {
            synchronized (pool) {
                // 1) 先从 pool 里获取仅来自日历的数据进行暂存
                for (RemindableMeeting m : pool) {
                    // Entries that also carry "schedule" are left out, so this fallback holds only
                    // what the schedule side cannot supply.
                    if (m != null
                            && m.sources.contains("calendar")
                            && !m.sources.contains("schedule")) {
                        calendarFromPool.add(m);
                    }
                }
            }
        }

        List<RemindableMeeting> scheduleMeetings = new ArrayList<>();
        // 2) 接口获取的会议日程数据 会议日程列表
        if (hasSchedule) {
            scheduleMeetings.addAll(aggregator.fromScheduleList(schedules));
        } else {
            // 3) 接口获取的会议日程数据 会议日程列表 降级成接口获取失败的情况 -将pool 里原有的会议日程添加进来
            scheduleMeetings.addAll(scheduleFromPool);
        }
        List<RemindableMeeting> calendarMeetings = new ArrayList<>();

        // 4) 接口获取的本地日历  降级成接口获取失败的情况 -将pool 里原有的日历添加进来
        if (hasCalendar) {
            calendarMeetings.addAll(aggregator.fromCalendarEvents(calendars));
        } else {
            calendarMeetings.addAll(calendarFromPool);
        }
        //  5) 所有数据进行合并及去重
        List<RemindableMeeting> merged = aggregator.mergeAppThenCalendar(scheduleMeetings, calendarMeetings);
        commitPool(token, filter.filter(merged));
    }

    /**
     * Posted to the main thread, so the token is checked again there, because another refresh, a
     * logout or a day reset may have run in between. The pool is replaced whole. For example, if
     * two pending meetings exist, one starting in ten minutes and one already started, only the
     * first is handed to the scheduler.
     */
    private void commitPool(int token, List<RemindableMeeting> merged) {
        mainHandler.post(() -> {
            if (refreshToken.get() != token) {
                return;
            }
            synchronized (pool) {
                pool.clear();
                pool.addAll(merged);
            }
            Log.d(TAG, "日程pool updated, size=" + merged.size());
            Log.d(TAG, "日程pool updated, pool" + GsonUtil.getInstance().objToJson(pool));
            // pool已经获得最新日程数据  开始处理日程
            List<RemindableMeeting> pending = filter.removeShown(merged); // 去掉已提醒的日程
            Log.d(TAG, "日程pending size=" + pending.size());
            long now = System.currentTimeMillis();

            // 进行日程时间过滤， 过滤掉已开始的日程
            List<RemindableMeeting> startable = new ArrayList<>();
            for (RemindableMeeting m : pending) {
                if (now < m.startMs) {
                    startable.add(m);
                }
            }

            // There are three cases. If unshown meetings include some future starts, alarms are
            // rescheduled for those. If every unshown meeting has already started, alarms are
            // cancelled but polling still runs. If nothing is unshown, alarms are cancelled and
            // the service stops.
            if (!pending.isEmpty()) {
                // 有未提醒的日程
                if (!startable.isEmpty()) {
                    // 有比当前时间大的有的日程数据-要设置闹钟
                    scheduler.reschedule(startable);
                } else {
                    // 所有日程数据 都小于当前时间，表示没有可用的闹钟，将原来的闹钟全部取消
                    Log.d(TAG, "pending not empty but all meetings started, skip alarm");
                    scheduler.cancelAll();
                }
                // startPoll stops the service again if no pending meeting is inside its reminder
                // window.
                startPoll();
            } else {
                scheduler.cancelAll();
                stopPoll();
            }

            // 检查当前是否有处于提醒窗口内的会议，若有则立即提醒第一条
            for(RemindableMeeting m : pending) {
                if (AiMinutesRemindTime.isInRemindConsumeWindow(m.startMs, m.endMs, now)) {
                    notifier.show(m, RemindPhase.BEFORE);
                    break;
                }
            }
        });
    }

    /**
     * 从当前提醒池中筛选供 H5 展示的日程，按开始时间升序。
     */
    public List<RemindableMeeting> scheduleMeetingDataToH5() {
        if (!initialized || filter == null) {
            return Collections.emptyList();
        }
        if (!UniformAuth.getInstance().hasPermission("aiminutes")) {
            return Collections.emptyList();
        }
        if (TeamsCacheUtil.getInstance().getTeamsForbidReadBookMeetings()) {
            return Collections.emptyList();
        }
        List<RemindableMeeting> snapshot;
        synchronized (pool) {
            if (pool.isEmpty()) {
                return Collections.emptyList();
            }
            snapshot = new ArrayList<>(pool);
        }
        List<RemindableMeeting> out = filter.filterForH5Schedules(snapshot);
        if (out.isEmpty()) {
            return Collections.emptyList();
        }
        out.sort(Comparator.comparingLong(m -> m.startMs));
        Log.d(TAG, "scheduleMeetingDataToH5 size=" + out.size());
        return out;
    }

    private void checkDuringMeetings() {
        long now = System.currentTimeMillis();
        List<RemindableMeeting> snapshot;
        synchronized (pool) {
            snapshot = new ArrayList<>(pool);
        }
        List<RemindableMeeting> pending = filter.removeShown(snapshot);
        for (RemindableMeeting m : pending) {
            if (AiMinutesRemindTime.isInRemindConsumeWindow(m.startMs, m.endMs, now)) {
                notifier.show(m, RemindPhase.DURING);
                return;
            }
        }
    }

    /**
     * Checks run in order: initialized, not already shown, not yet ended (an end time equal to now
     * counts as ended), then the today window. Only a meeting that passes all four checks is
     * shown, with the phase it was given.
     */
    void onAlarmFired(RemindableMeeting meeting, RemindPhase phase) {
        if (!initialized) {
            android.util.Log.w(TAG, "Ai灵记alarm ignored, not initialized eventId=" + meeting.eventId);
            return;
        }
        if (shownStore.isShown(meeting)) {
            android.util.Log.w(TAG, "Ai灵记alarm ignored,已提醒过 eventId=" + meeting.eventId);
            return;
        }
        long now = System.currentTimeMillis();
        if (now >= meeting.endMs) {
            android.util.Log.w(TAG, "Ai灵记alarm ignored,会议已结束 eventId=" + meeting.eventId);
            return;
        }
        if (!shouldStillShowToday(meeting, now)) {
            Log.d(TAG, "Ai灵记日程alarm ignored, stale day eventId=" + meeting.eventId);
            return;
        }
        notifier.show(meeting, phase);
    }

    public void onLogout() {
        // Raising the token makes any in-flight refresh drop its result. Setting the cold-start
        // flag again means the next onStart is skipped until finishColdStartLaunch. initialized is
        // not reset, so the same collaborators are reused after a new login.
        refreshToken.incrementAndGet();
        coldStartLaunchPending = true;
        stopPoll();
        stopKeepAliveService();
        // Null checks are needed because logout can run before doInit has created these objects.
        if (scheduler != null) {
            scheduler.cancelAll();
        }
        synchronized (pool) {
            pool.clear();
        }
        if (shownStore != null) {
            shownStore.clearAppAccountLedger();
        }
        lastRefreshMs = 0;
        lastRefreshDate = null;
        Log.d(TAG, "日程onLogout: cleared");
    }

    /** 前台/刷新时剔除池中已结束会议。 */
    private void cleanExpiredFromPool() {
        long now = System.currentTimeMillis();
        synchronized (pool) {
            // A meeting whose endMs equals now counts as ended and is removed.
            pool.removeIf(m -> now >= m.endMs);
        }
    }

    private boolean isDayChanged() {
        // Returns false when no refresh is recorded since process start, logout or a day reset, so
        // the first foreground after those never counts as a day change. Example: last refresh at
        // 23:50 on day D and foreground at 00:10 gives today D+1, so the result is true.
        if (lastRefreshMs <= 0 || lastRefreshDate == null) {
            return false;
        }
        String today = AiMinutesRemindTime.todayDate(System.currentTimeMillis());
        return !today.equals(lastRefreshDate);
    }

    private void clearForNewDay() {
        // Raising the token drops any refresh from the previous day that is still in flight.
        // onAppForeground then calls refresh to start a new one.
        refreshToken.incrementAndGet();
        if (scheduler != null) {
            scheduler.cancelAll();
        }
        synchronized (pool) {
            pool.clear();
        }
        // 清理过期的已提醒记录
        if (shownStore != null) {
            shownStore.clearStale();
        }
        lastRefreshMs = 0;
        lastRefreshDate = null;
    }

    /**
     * 提醒时校验会议是否仍在「今日可消费」窗口内：
     * - 今日 0 点之前开始（昨天遗留）：仅今日仍在进行中才能提醒；
     * - 今日开始：正常提醒；
     * - 次日及之后开始（明天或以后）：不提醒；
     */
    private boolean shouldStillShowToday(RemindableMeeting meeting, long nowMs) {
        // Example with now at 09:00: a meeting from 23:30 yesterday to 10:00 today is a carry-over
        // and passes. A meeting at 08:00 tomorrow fails. A meeting that started yesterday and
        // ended at 08:30 today also fails.
        long todayStart = AiMinutesRemindTime.todayStartMs(nowMs);
        long tomorrowStart = AiMinutesRemindTime.tomorrowStartMs(nowMs);
        boolean startsToday = meeting.startMs >= todayStart && meeting.startMs < tomorrowStart;
        boolean carryOverUnfinished = meeting.startMs < todayStart && meeting.endMs > nowMs;
        return startsToday || carryOverUnfinished;
    }

    public void finishColdStartLaunch() {
        Log.d(TAG, "Ai灵记 finishColdStartLaunch: ");
        // Until this is called, onStart does nothing, so foreground refreshes must come from the
        // init methods.
        coldStartLaunchPending = false;
    }

    /** 确保 AI 灵记 Web 页面路由已注册。 */
    private static void ensureRouteRegistered() {
        // Registers only when no activity is routed for this type yet, so an existing registration
        // is kept.
        if (RouteUtils.getRouteToActivity(RouteUtils.RongActivityType.AiRecordWebBridgeViewActivity) != null) {
            return;
        }
        RouteUtils.registerActivity(
                RouteUtils.RongActivityType.AiRecordWebBridgeViewActivity, AiRecordWebBridgeActivity.class);
    }

    /**
     * 供 {@link AiMinutesRemindKeepAliveService} 调用的轮询入口。
     */
    void tickRemindPoolFromService() {
        // Package-private so the keep-alive service can drive the poll.
        tickRemindPool();
    }

    /**
     * 单轮提醒检查：提醒第一条处于提醒窗口内且未提醒过的会议。
     */
    private void tickRemindPool() {
        // Losing the "aiminutes" permission, or the forbid flag being set, stops the keep-alive
        // service. When nothing is in its window, the service is left running. Ended meetings are
        // pruned before the snapshot, and at most one in-window unshown meeting is shown per tick,
        // with the BEFORE phase.
        if (!initialized) {
            return;
        }
        if (!UniformAuth.getInstance().hasPermission("aiminutes")) {
            stopPoll();
            return;
        }
        if (TeamsCacheUtil.getInstance().getTeamsForbidReadBookMeetings()) {
            stopPoll();
            return;
        }
        long now = System.currentTimeMillis();
        cleanExpiredFromPool();
        List<RemindableMeeting> snapshot;
        synchronized (pool) {
            snapshot = new ArrayList<>(pool);
        }
        List<RemindableMeeting> pending = filter.removeShown(snapshot);
        Log.d(TAG, "Ai灵记poll tick pending=" + pending.size() + " now=" + now
                + (pending.isEmpty() ? "" : " nextStart=" + pending.get(0).startMs
                + " inWindow=" + AiMinutesRemindTime.isInRemindConsumeWindow(
                        pending.get(0).startMs, pending.get(0).endMs, now)));
        for (RemindableMeeting meeting : pending) {
            if (AiMinutesRemindTime.isInRemindConsumeWindow(meeting.startMs, meeting.endMs, now)) {
                notifier.show(meeting, RemindPhase.BEFORE);
                SLog.d("Teams-Log", TAG, "AI灵记会前提醒使用，FGS轮询提醒：" + meeting.eventId +" isSuccess=", true);
                break;
            }
        }
    }

    /**
     * 是否存在处于提醒窗口内且未提醒过的会议。
     */
    public boolean hasPollTargets() {
        // Returns false before init, when the pool is empty, or when every unshown entry is
        // outside its reminder window. Null entries are skipped.
        if (!initialized || filter == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        List<RemindableMeeting> snapshot;
        synchronized (pool) {
            if (pool.isEmpty()) {
                return false;
            }
            snapshot = new ArrayList<>(pool);
        }
        List<RemindableMeeting> pending = filter.removeShown(snapshot);
        for (RemindableMeeting m : pending) {
            if (m == null) {
                continue;
            }
            if (AiMinutesRemindTime.isInRemindConsumeWindow(m.startMs, m.endMs, now)) {
                return true;
            }
        }
        return false;
    }

    // 仅当存在处于提醒窗口内的会议时才启动保活服务，否则停止
    private void startPoll() {
        if (!initialized) {
            return;
        }
        // Checked here as well, so an empty window stops the service without going through
        // syncKeepAliveService.
        if (!hasPollTargets()) {
            android.util.Log.d(TAG, "Ai灵记startPoll: 不在消费窗，停止 FGS");
            stopPoll();
            return;
        }
        syncKeepAliveService();
    }

    private void stopPoll() {
        stopKeepAliveService();
    }

    /**
     * Joins the two async results of one refresh. The callbacks synchronize on this session, so
     * the done flags and lists they write are seen together. applyRefreshResult runs from
     * tryFinish once both sides have reported.
     */
    private final class RefreshSession {
        final int token;
        final boolean needCalendar;
        boolean scheduleDone;
        boolean calendarDone;
        boolean scheduleOk;
        boolean calendarOk;
        List<ScheduleEventInfo> schedules;
        List<CalendarEventInfo> calendars;

        RefreshSession(int token, boolean needCalendar) {
            this.token = token;
            this.needCalendar = needCalendar;
            // When no calendar request is made, marking the calendar side done lets the schedule
            // response alone finish the session.
            if (!needCalendar) {
                calendarDone = true;
            }
        }

        synchronized void onSchedule(List<ScheduleEventInfo> schedules, boolean ok) {
            this.schedules = schedules;
            this.scheduleOk = ok;
            this.scheduleDone = true;
            tryFinish();
        }

        synchronized void onCalendar(List<CalendarEventInfo> calendars, boolean ok) {
            this.calendars = calendars;
            this.calendarOk = ok;
            this.calendarDone = true;
            tryFinish();
        }

        private void tryFinish() {
            Log.d(TAG, "日程tryFinish: scheduleDone:"+scheduleDone+" calendarDone:"+calendarDone);
            // Returns until both sources have reported, whether each one succeeded or failed.
            if (!scheduleDone || !calendarDone) {
                return;
            }
            Log.d(TAG, "日程tryFinish: "+ GsonUtil.getInstance().objToJson(schedules));
            applyRefreshResult(token, schedules, scheduleOk, calendars, calendarOk);
        }
    }
}
