/*
 * Drives the logged-in app from its main screen to the schedule tab and taps the first hour of the
 * day view, then reads the create form's end time. setUp starts the servers and the app before
 * each test.
 */
package com.brivario.schedule;

import android.app.Activity;
import android.widget.TextView;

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
 * A tap on the schedule tab's 00:00-01:00 slot opens the create page with that slot, ending at 01:00.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ScheduleFirstHourJobTest {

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
    public void aScheduleInTheFirstHourEndsAtOne() {
        // The permission is granted before login, because the schedule tab is looked up by key
        // right after login.
        AppServer.grantPermission("calendar");
        Activity main = driver.loginToMain("13800000001");
        ShadowTabLayout tabs = driver.view(main, cn.rongcloud.rce.kit.R.id.main_tab_layout);
        driver.click(tabs.getTabLayout().getTabByKey("schedule"));
        // Hour 0 with offset 10 puts the tap inside the first slot, so the expected end is 00:00
        // plus one hour, which is 01:00.
        Activity create = driver.newMeetingAt(driver.view(main, R.id.schedule_view), 0, 10); // in the slot 00:00-01:00
        TextView end = driver.view(create, R.id.tv_end_time);
        // This waits instead of asserting at once, because the looper is paused and the form fills
        // its fields afterwards.
        driver.waitFor("the slot's end on the form", () -> "01:00".equals(end.getText().toString()));
    }
}
