package com.brivario.schedule;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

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
import com.brivario.schedule.meeting.MeetingOrderActivity;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleView;

/** Jobs 9 and 10: on the schedule tab a tap on a free hour creates a schedule, which then shows on that day. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ScheduleJobTest {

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
    public void aScheduleCreatedFromTheDayShowsOnIt() {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai")); // the app reads times as China's
        Activity main = driver.loginToMain("13800000001");
        ShadowTabLayout tabs = driver.view(main, cn.rongcloud.rce.kit.R.id.main_tab_layout);
        driver.click(tabs.getTabLayout().getTabByKey("schedule"));
        ScheduleView day = driver.view(main, R.id.schedule_view);
        float y = day.getHeight() * 0.8f; // about 19:00
        long t = SystemClock.uptimeMillis();
        day.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        day.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
        driver.idle();
        driver.click(day.getEditView());
        Activity create = driver.follow(MeetingOrderActivity.class);
        driver.type(driver.view(create, R.id.edit_schedule_topic), "方案评审");
        driver.click(driver.view(create, R.id.ibtn_oval_action));
        driver.waitFor("the new schedule on the day", () -> driver.texts(main).containsAll(
                java.util.Arrays.asList("张伟-方案评审", "19:00-20:00")));
    }
}
