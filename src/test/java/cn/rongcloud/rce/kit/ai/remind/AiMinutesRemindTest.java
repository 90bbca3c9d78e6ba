/*
 * Tests AiMinutesRemindScheduler and AiMinutesRemindAggregator without any screen. reschedule
 * takes a list of meetings and sets alarms. The shadow alarm manager lists those alarms, so the
 * tests can read their trigger times and fire an alarm's PendingIntent by hand. The second test
 * runs two schedulers one after the other, as a process restart would. The third merges calendar
 * events while passing no app meetings.
 */
package cn.rongcloud.rce.kit.ai.remind;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.common.register.CalendarEventInfo;
import cn.rongcloud.rce.kit.AppDriver;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.appserver.AppServer;

/** A reminder 5 minutes before each coming meeting, shown once, none for a meeting about to start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AiMinutesRemindTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    /**
     * Builds a meeting lasting exactly one hour (3,600,000 ms) from start, marked as coming from
     * the schedule.
     */
    private static RemindableMeeting meeting(String id, String title, long start) {
        RemindableMeeting m = new RemindableMeeting();
        m.eventId = id;
        m.title = title;
        m.startMs = start;
        m.endMs = start + 3_600_000L;
        m.sources.add(RemindableMeeting.SOURCE_SCHEDULE);
        return m;
    }

    @Test
    public void anAlarmFiveMinutesBeforeShowsTheReminderOnce() throws Exception {
        AppDriver.startServers();
        Context app = driver.app();
        shadowOf(driver.app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // the device's clock at noon, so both meetings lie on its today at any hour of the run (a meeting of
        // tomorrow is skipped)
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(
                12 - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour())));
        // For the zone set above: at 21:30 UTC the offset is 12 - 21 = -9, so local time is 12:30,
        // and now plus 30 minutes is still the same local day.
        long now = System.currentTimeMillis();
        // s1 starts in 30 minutes; s2 starts in 2, which is under the 5-minute lead, so only s1
        // gets an alarm.
        new AiMinutesRemindScheduler(app).reschedule(Arrays.asList(
                meeting("s1", "方案评审", now + 30 * 60_000L),
                meeting("s2", "马上开始", now + 2 * 60_000L)));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The trigger is the start minus 5 minutes: now + 30 min - 5 min = now + 25 * 60,000 ms.
        assertEquals(now + 25 * 60_000L, scheduled.get(0).getTriggerAtMs());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires the same PendingIntent twice, idling after each; the single notification asserted
        // below shows that the second firing adds none.
        for (int i = 0; i < 2; i++) {
            scheduled.get(0).operation.send();
            driver.idle();
        }
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        android.os.Bundle shown = shadowOf(notifications).getAllNotifications().get(0).extras;
        assertEquals(app.getString(cn.rongcloud.common.R.string.rce_ai_minutes_remind_title),
                String.valueOf(shown.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void aNewSchedulerCancelsTheAlarmOfAMovedMeeting() {
        AppDriver.startServers();
        Context app = driver.app();
        long now = System.currentTimeMillis();
        new AiMinutesRemindScheduler(app).reschedule(Arrays.asList(meeting("s1", "方案评审", now + 30 * 60_000L)));
        // the process restarts and the meeting has moved an hour later
        new AiMinutesRemindScheduler(app).reschedule(Arrays.asList(meeting("s1", "方案评审", now + 90 * 60_000L)));

        List<ShadowAlarmManager.ScheduledAlarm> scheduled =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // 90 - 5 = 85 minutes after now.
        assertEquals(now + 85 * 60_000L, scheduled.get(0).getTriggerAtMs());
    }

    /**
     * The calendar counterpart of meeting: a numeric id and a span of one hour.
     */
    private static CalendarEventInfo calendarEvent(long id, String title, long begin) {
        CalendarEventInfo e = new CalendarEventInfo();
        e.eventId = id;
        e.title = title;
        e.beginMs = begin;
        e.endMs = begin + 3_600_000L;
        return e;
    }

    @Test
    public void twoCalendarMeetingsAtTheSameTimeAreBothKept() {
        long start = System.currentTimeMillis() + 30 * 60_000L;
        AiMinutesRemindAggregator aggregator = new AiMinutesRemindAggregator();
        // null stands for no app meetings, so the result holds only the calendar ones; the two
        // share a start but differ in id and title, and both must survive the merge.
        List<RemindableMeeting> merged = aggregator.mergeAppThenCalendar(null, aggregator.fromCalendarEvents(
                Arrays.asList(calendarEvent(1, "方案评审", start), calendarEvent(2, "周会", start))));
        assertEquals(2, merged.size());
    }
}
