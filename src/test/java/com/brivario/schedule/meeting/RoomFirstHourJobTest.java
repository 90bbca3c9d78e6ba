/*
 * Sets the default zone to Shanghai, grants both calendar permissions, logs in, and opens a room's
 * day view on tomorrow through RoomBookingJobTest's shared helper. It then taps the first hour and
 * checks the booking form's end time. The default zone is saved when the test object is built and
 * restored in tearDown, so later tests in the same JVM see the original zone.
 */
package com.brivario.schedule.meeting;

import android.app.Activity;
import android.widget.TextView;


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
import com.brivario.schedule.R;
import standin.appserver.AppServer;

/**
 * In a room's day view, tomorrow's 00:00-01:00 slot opens the booking page ending at 01:00.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class RoomFirstHourJobTest {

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
    public void aBookingInTheFirstHourEndsAtOne() {
        // The zone is set before login, so the app reads China's time from its start.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); // the phone keeps China's time, as the staff's do
        AppServer.grantPermission("calendar:dm");
        AppServer.grantPermission("calendar");
        Activity main = driver.loginToMain("13800000001");
        // Tomorrow's 00:00 lies ahead whatever hour the test runs, which is not true of today's.
        Activity room = RoomBookingJobTest.openRoomTomorrow(driver, main);
        Activity create = driver.newMeetingAt(driver.view(room, R.id.schedule_view), 0, 10); // in the slot 00:00-01:00
        TextView end = driver.view(create, R.id.tv_end_time);
        // 01:00 is the slot's start, 00:00, plus one hour.
        driver.waitFor("the slot's end on the form", () -> "01:00".equals(end.getText().toString()));
    }
}
