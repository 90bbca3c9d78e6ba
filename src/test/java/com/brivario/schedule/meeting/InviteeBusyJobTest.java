package com.brivario.schedule.meeting;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.haibin.calendarview.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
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
 * Job 11: the form of a meeting booked from a room's day view scrolls to 查看参会人, whose busy/free page shows who of
 * the invitees is busy then, and when on the day.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class InviteeBusyJobTest {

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
    public void theBusyInviteeIsCounted() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); // the phone keeps China's time, as the staff's do
        AppServer.grantPermission("calendar:dm");
        AppServer.grantPermission("calendar");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(tomorrow.getTime());
        AppServer.saveScheduleAs("MDEP0002", "季度复盘", day, "20:00", "21:00", "MDEP0001"); // the user is busy then
        Activity main = driver.loginToMain("13800000001");

        // a room's day view: tomorrow's 20:00-21:00 (as in RoomBookingJobTest)
        ShadowTabLayout tabs = driver.view(main, cn.rongcloud.rce.kit.R.id.main_tab_layout);
        driver.click(tabs.getTabLayout().getTabByKey("schedule"));
        driver.drawFrames(main); // the tabs' pages slide to the schedule
        TabLayout pages = driver.view(main, R.id.tablayout);
        driver.click(pages.getTabAt(1).view);
        driver.drawFrames(main);
        driver.waitFor("the rooms", () -> driver.texts(main).contains("3F 大会议室（总部 3F）"));
        driver.clickText(main, "3F 大会议室（总部 3F）");
        Activity room = driver.follow(MeetingRoomDetailsActivity.class);
        CalendarView calendar = driver.view(room, R.id.calendarView);
        calendar.scrollToCalendar(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1,
                tomorrow.get(Calendar.DAY_OF_MONTH));
        driver.idle();
        Activity create = driver.newMeetingAt(driver.view(room, R.id.schedule_view), 20, 10);

        View check = driver.view(create, R.id.btn_meeting_check_people); // at the foot of the form
        driver.idle();
        check.requestRectangleOnScreen(new Rect(0, 0, check.getWidth(), check.getHeight()), true); // the user scrolls
        driver.idle();
        driver.click(check);

        Activity busy = driver.follow(MeetingUserBusyActivity.class);
        driver.waitFor("who is busy, and when", () -> driver.texts(busy).containsAll(
                Arrays.asList("共 1 人参会，空闲 0 人，忙碌 1 人", "张伟", "忙碌中", "20:00-21:00")));
    }
}
