/*
 * Saves on the server a schedule for tomorrow evening, sponsored by another account with the test
 * user invited. It then logs in, scrolls the schedule tab's calendar to that day, and opens the
 * entry from the day view. On the detail page it checks that delete is hidden and taps accept. It
 * then waits until the server records the answer and the page stops offering it. The schedule is
 * saved before login, so it is already there when the day loads.
 */
package com.brivario.schedule.schedule;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.haibin.calendarview.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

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

/** An invitee opens a schedule another user made from the day it is on, and accepts it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ScheduleAnswerJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void anInviteeAcceptsAScheduleFromItsDay() {
        Calendar tomorrow = Calendar.getInstance(); // the day after the app's today: the schedule has not begun
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The day goes to the server as a yyyy-MM-dd string taken from the same calendar that
        // scrolls the view below, so both name the same day.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(tomorrow.getTime());
        // The returned id is kept so the invitee's answer can be read back at the end.
        int id = AppServer.saveScheduleAs("MDEP0002", "季度复盘", day, "20:00", "21:00", "MDEP0001");

        AppServer.grantPermission("calendar"); // the calendar tab shows for a company that gives its staff the calendar
        Activity main = driver.loginToMain("13800000001");
        ShadowTabLayout tabs = driver.view(main, cn.rongcloud.rce.kit.R.id.main_tab_layout);
        driver.click(tabs.getTabLayout().getTabByKey("schedule"));
        CalendarView calendar = driver.view(main, R.id.calendarView);
        // Calendar.MONTH counts from 0 and the calendar view counts from 1, so one is added. For
        // example, January comes out as 0 and is passed as 1.
        calendar.scrollToCalendar(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1,
                tomorrow.get(Calendar.DAY_OF_MONTH));
        driver.waitFor("the invitation on its day", () -> driver.texts(main).contains("李娜-季度复盘"));
        View invitation = AppDriver.findText(main.getWindow().getDecorView(), "李娜-季度复盘");
        // An evening entry can sit below the visible part of the day. Scrolling it into view lets
        // the tap below reach it.
        invitation.requestRectangleOnScreen(new android.graphics.Rect(0, 0, invitation.getWidth(), invitation.getHeight()),
                true); // the user scrolls the day to the evening
        driver.idle();
        driver.clickText(main, "李娜-季度复盘");
        Activity detail = driver.follow(ScheduleDetailActivity.class);
        assertEquals(View.GONE, driver.view(detail, R.id.schedule_detail_delete).getVisibility());
        driver.click(driver.view(detail, R.id.schedule_detail_accept));
        // Polls the server until its stored answer for this invitee equals 1. Comparing from
        // Integer.valueOf also holds, as false, while the lookup still returns null.
        driver.waitFor("the answer on the server", () -> Integer.valueOf(1).equals(AppServer.scheduleAnswer(id, "MDEP0001")));
        // After accepting, the page must hide accept, so no second answer is offered.
        driver.waitFor("no second answer offered",
                () -> driver.view(detail, R.id.schedule_detail_accept).getVisibility() == View.GONE);
    }
}
