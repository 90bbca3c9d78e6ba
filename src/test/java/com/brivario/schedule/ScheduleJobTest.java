package com.brivario.schedule;

import android.app.Activity;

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
import standin.appserver.AppServer;

/**
 * On the schedule tab a tap on today's 18:00 creates a schedule, which then shows on that day (the
 * app asks to confirm one that has begun, as it tells its create page; the backend keeps China's wall times).
 */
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
    public void aScheduleCreatedFromTheDayShowsOnIt() throws InterruptedException {
        AppServer.grantPermission("calendar"); // the calendar tab shows for a company that gives its staff the calendar
        Activity main = driver.loginToMain("13800000001");
        ShadowTabLayout tabs = driver.view(main, cn.rongcloud.rce.kit.R.id.main_tab_layout);
        driver.click(tabs.getTabLayout().getTabByKey("schedule"));
        Activity create = driver.newMeetingAt(driver.view(main, R.id.schedule_view), 18, 10); // in the slot 18:00-19:00
        driver.type(driver.view(create, R.id.edit_schedule_topic), "方案评审");
        Thread.sleep(1000); // as a user takes: the app answers the same request within a second from its cache
        driver.click(driver.view(create, R.id.ibtn_oval_action));
        if (create.getIntent().getBooleanExtra(com.brivario.schedule.utils.ScheduleConst.INTENT_MEETING_IS_PASSED_PERIOD, false)) {
            driver.clickText(create, create.getString(R.string.rce_group_notice_create_btn));
        }
        driver.waitFor("the new schedule on the day", () -> driver.texts(main).containsAll(
                java.util.Arrays.asList("张伟-方案评审", "18:00-19:00")));
    }
}
