/*
 * Fetches today's meetings from two sources and reports each result through a ResultCallBack,
 * using error code 999 on every failure path. The server path sends today's date as both ends of
 * the range, along with the cached domain account, to MeetingTask. The system calendar path checks
 * context and permission on the caller's thread, then switches to a work thread. There it reads
 * visible calendars into a per-call map of id to name and account type. It then reads every event
 * instance overlapping local midnight to the next local midnight, joins each row with that map,
 * filters it, and returns the list from the work thread.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cn.rongcloud.common.ContextManager;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.register.CalendarEventInfo;

import com.brivario.schedule.adapter.model.ScheduleEventInfo;
import com.brivario.schedule.meeting.MeetingTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拉取“今日”日程与系统日历事件。
 */
public final class AiMinutesRemindRepository {

    private static final String TAG = "AiMinutesRemindRepo";

    /**
     * The date comes from AiMinutesRemindTime.todayDate, so "today" is the yyyy-MM-dd day in the
     * device's default time zone. The callback is passed on unchanged, so MeetingTask decides
     * which thread it runs on.
     */
    public void requestScheduleList(ResultCallBack<List<ScheduleEventInfo>> callback) {
        long now = System.currentTimeMillis();
        String today = AiMinutesRemindTime.todayDate(now);
        String domainAccount = CacheManager.getInstance().getCacheGetWayDomainAccount();
        // Without an account there is nothing to query, so the callback fails at once on the
        // calling thread.
        if (TextUtils.isEmpty(domainAccount)) {
            Log.w(TAG, "domainAccount empty, skip schedule");
            callback.onError(ErrorCodeResult.valueOf(999, "domainAccount empty"));
            return;
        }
        MeetingTask.getInstance().requestScheduleList(today, today, domainAccount, callback);
    }

    /**
     * 在工作线程读取系统日历今日事件（CalendarContract），并按 {@link CalendarEventFilter} 过滤。
     */
    public void requestCalendarEvents(ResultCallBack<List<CalendarEventInfo>> callback) {
        Context appContext = ContextManager.getContext();
        if (appContext == null) {
            callback.onError(ErrorCodeResult.valueOf(999, "appContext null"));
            return;
        }
        // Checking before scheduling work makes a denied permission fail synchronously. Permission
        // can still be revoked before the query runs, so the SecurityException handler below
        // covers that case.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "READ_CALENDAR not granted, skip");
            callback.onError(ErrorCodeResult.valueOf(999, "READ_CALENDAR not granted"));
            return;
        }
        // The lambda captures the application context rather than whatever ContextManager handed
        // back.
        Context ctx = appContext.getApplicationContext();
        ThreadManager.getInstance().runOnWorkThread(() -> queryCalendarEventsInternal(ctx, callback));
    }

    /**
     * Runs on the work thread, and every exit path calls the callback. The early returns still
     * pass through the finally block, so the cursor is closed on them too.
     */
    private void queryCalendarEventsInternal(Context ctx, ResultCallBack<List<CalendarEventInfo>> callback) {
        long now = System.currentTimeMillis();
        // For example, a call at 14:00 gives a window from today's local 00:00 to tomorrow's local
        // 00:00, following Calendar day arithmetic.
        long windowStart = AiMinutesRemindTime.todayStartMs(now);
        long windowEnd = AiMinutesRemindTime.tomorrowStartMs(now);

        // The Instances URI takes the window's begin and end millis as path segments. The provider
        // returns occurrences that overlap the window, so an event running past midnight from
        // yesterday is included.
        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(uriBuilder, windowStart);
        ContentUris.appendId(uriBuilder, windowEnd);
        Uri uri = uriBuilder.build();

        String[] projection = new String[]{
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.STATUS,
                "deleted",
        };
        // Only visible calendars, and only instances whose status is null or not canceled. The
        // loop checks status again as well.
        String selection = CalendarContract.Instances.VISIBLE + " = 1"
                + " AND (" + CalendarContract.Instances.STATUS + " IS NULL OR "
                + CalendarContract.Instances.STATUS + " != "
                + CalendarContract.Instances.STATUS_CANCELED + ")";
        Cursor cursor = null;
        try {
            // Loaded before the instance query. A failure here gives an empty or partial map,
            // which only leaves name and account type unset; it does not abort the query.
            Map<Long, CalendarMeta> calendarMetas = loadCalendarMetaCache(ctx);
            cursor = ctx.getContentResolver().query(
                    uri, projection, selection, null, CalendarContract.Instances.BEGIN + " ASC");
            if (cursor == null) {
                callback.onError(ErrorCodeResult.valueOf(999, "calendar cursor null"));
                return;
            }

            int colEventId = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
            int colBegin = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
            int colEnd = cursor.getColumnIndex(CalendarContract.Instances.END);
            int colTitle = cursor.getColumnIndex(CalendarContract.Instances.TITLE);
            int colDesc = cursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION);
            int colLocation = cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION);
            int colStatus = cursor.getColumnIndex(CalendarContract.Instances.STATUS);
            int colAllDay = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY);
            int colCalendarId = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID);
            // Only event id, begin and end are required. Every other column is optional and falls
            // back to null, 0 or false when absent.
            if (colEventId < 0 || colBegin < 0 || colEnd < 0) {
                callback.onError(ErrorCodeResult.valueOf(999, "calendar columns missing"));
                return;
            }

            List<CalendarEventInfo> events = new ArrayList<>();
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(colEventId);
                long beginMs = cursor.getLong(colBegin);
                long endMs = cursor.getLong(colEnd);
                // Skips rows with a non-positive id or start, and rows with zero or negative
                // length. For example, begin 1000 and end 1000 is dropped.
                if (eventId <= 0 || beginMs <= 0 || endMs <= beginMs) {
                    continue;
                }
                int status = colStatus >= 0 ? cursor.getInt(colStatus) : 0;
                if (status == CalendarContract.Instances.STATUS_CANCELED) {
                    continue;
                }
                CalendarEventInfo info = new CalendarEventInfo();
                info.eventId = eventId;
                info.title = colTitle >= 0 ? cursor.getString(colTitle) : null;
                info.description = colDesc >= 0 ? cursor.getString(colDesc) : null;
                info.location = colLocation >= 0 ? cursor.getString(colLocation) : null;
                info.beginMs = beginMs;
                info.endMs = endMs;
                info.status = status;
                info.allDay = colAllDay >= 0 && cursor.getInt(colAllDay) == 1;
                if (colCalendarId >= 0) {
                    // A calendar id missing from the map leaves calendarName and accountType null.
                    CalendarMeta meta = calendarMetas.get(cursor.getLong(colCalendarId));
                    if (meta != null) {
                        info.calendarName = meta.name;
                        info.accountType = meta.accountType;
                    }
                }
                // Runs after the calendar name and account type are filled in, so the filter can
                // use them.
                if (CalendarEventFilter.shouldIgnore(info)) {
                    continue;
                }
                events.add(info);
            }
            Log.d(TAG, "calendar events size=" + events.size());
            callback.onResponse(events);
        } catch (SecurityException e) {
            Log.e(TAG, "requestCalendarEvents permission denied", e);
            callback.onError(ErrorCodeResult.valueOf(999, "READ_CALENDAR denied"));
        } catch (Exception e) {
            Log.e(TAG, "requestCalendarEvents error", e);
            callback.onError(ErrorCodeResult.valueOf(999, e.getMessage()));
        } finally {
            if (cursor != null) {
                // An exception from close is swallowed so it cannot replace a result the callback
                // has already received.
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Maps the id of each visible calendar to its display name and account type. On any exception
     * it logs and returns the entries collected so far. A null cursor or a missing _ID column
     * gives an empty map.
     */
    private Map<Long, CalendarMeta> loadCalendarMetaCache(Context ctx) {
        Map<Long, CalendarMeta> map = new HashMap<>();
        try (Cursor cur = ctx.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                new String[]{
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.ACCOUNT_TYPE,
                },
                CalendarContract.Calendars.VISIBLE + " = 1",
                null,
                null)) {
            if (cur == null) {
                return map;
            }
            int colId = cur.getColumnIndex(CalendarContract.Calendars._ID);
            int colName = cur.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
            int colAccountType = cur.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
            if (colId < 0) {
                return map;
            }
            while (cur.moveToNext()) {
                long id = cur.getLong(colId);
                CalendarMeta meta = new CalendarMeta();
                meta.name = colName >= 0 ? cur.getString(colName) : null;
                meta.accountType = colAccountType >= 0 ? cur.getString(colAccountType) : null;
                map.put(id, meta);
            }
        } catch (Exception e) {
            Log.w(TAG, "loadCalendarMetaCache failed", e);
        }
        return map;
    }

    /**
     * Per-calendar fields copied onto each CalendarEventInfo; either may be null.
     */
    private static final class CalendarMeta {
        String name;
        String accountType;
    }
}
