package com.brivario.schedule.meeting;

import android.app.Activity;

import com.google.android.material.tabs.TabLayout;
import com.haibin.calendarview.CalendarView;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.widget.ShadowTabLayout;
import com.brivario.schedule.R;
import standin.appserver.AppServer;

/**
 * The rooms tab lists the rooms; a room's day view books a free hour of tomorrow, which then shows there, and
 * tapping it opens the booking's detail.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class RoomBookingJobTest {

    private final AppDriver driver = new AppDriver();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
        TimeZone.setDefault(zone);
    }

    @Test
    public void aRoomIsBookedFromItsDayView() throws InterruptedException {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); // the phone keeps China's time, as the staff's do
        AppServer.grantPermission("calendar:dm");
        AppServer.grantPermission("calendar"); // the calendar tab shows for a company that gives its staff the calendar
        Activity main = driver.loginToMain("13800000001");
        Activity room = openRoomTomorrow(driver, main);
        Activity create = driver.newMeetingAt(driver.view(room, R.id.schedule_view), 10, 10); // in the slot 10:00-11:00
        driver.type(driver.view(create, R.id.edit_schedule_topic), "周例会");
        Thread.sleep(1000); // as a user takes: the app answers the same request within a second from its cache
        driver.click(driver.view(create, R.id.ibtn_oval_action));
        driver.waitFor("the booking on the room's day",
                () -> driver.texts(room).containsAll(Arrays.asList("张伟-周例会", "10:00-11:00")));
        driver.clickText(room, "张伟-周例会");
        Activity detail = driver.follow(com.brivario.schedule.schedule.ScheduleDetailActivity.class);
        driver.waitFor("the booking's detail", () -> driver.texts(detail).contains("周例会")
                && driver.texts(detail).stream().anyMatch(s -> s.endsWith("10:00 - 11:00")));
    }

    /** From the main screen, the schedule tab's rooms open 3F 大会议室's day view on tomorrow, the day after the app's today. */
    static Activity openRoomTomorrow(AppDriver driver, Activity main) {
        ShadowTabLayout tabs = driver.view(main, cn.rongcloud.rce.kit.R.id.main_tab_layout);
        driver.click(tabs.getTabLayout().getTabByKey("schedule"));
        driver.drawFrames(main); // the tabs' pages slide to the schedule
        TabLayout pages = driver.view(main, R.id.tablayout);
        driver.click(pages.getTabAt(1).view);
        driver.drawFrames(main); // the pages slide to the rooms
        driver.waitFor("the rooms", () -> driver.texts(main).contains("3F 大会议室（总部 3F）"));
        driver.clickText(main, "3F 大会议室（总部 3F）");
        Activity room = driver.follow(MeetingRoomDetailsActivity.class);
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        CalendarView calendar = driver.view(room, R.id.calendarView);
        calendar.scrollToCalendar(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH) + 1,
                tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        driver.idle();
        return room;
    }
}
