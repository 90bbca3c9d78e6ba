/*
 * Builds a schedule in memory whose sponsor is another account and opens its detail page through
 * the activity's static starter, then reads which buttons the page shows. The helper open fills
 * the order info and starts the screen, and the driver follows the started intent to the new
 * activity. The test starts the servers and the app before it opens anything, because open
 * launches from driver.app(). tearDown closes the driver and stops the app server.
 */
package com.brivario.schedule;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import cn.rongcloud.common.AppStatusManager;
import cn.rongcloud.rce.kit.AppDriver;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.schedule.ScheduleDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.appserver.AppServer;

/** What the detail page of a schedule offers depends on whose it is and on its state. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScheduleDetailTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        // The test itself starts the servers through startServers, so the app server is stopped
        // here as well as the driver.
        AppServer.stop();
    }

    /**
     * Each call starts a fresh detail screen, so one test can open several. Only the status
     * differs between calls, and the invitee state is always none.
     */
    private Activity open(int status) {
        MeetingOrderInfo info = new MeetingOrderInfo();
        info.setTitle("季度复盘");
        info.setSourceType(MeetingEnum.SOURCE_TYPE_SCHEDULE.code);
        info.setSponsorAccount("lina");
        info.setSponsorName("李娜");
        info.setAttendStatus(MeetingEnum.MEETING_INVITE_STATE_NONE.code);
        info.setStatus(status);
        ScheduleDetailActivity.startActivity(driver.app(), info, true);
        return driver.follow(ScheduleDetailActivity.class);
    }

    @Test
    public void anInviteeMayAnswerButNotChangeAnotherUsersSchedule() {
        AppDriver.startServers();
        driver.app();
        // What the splash screen marks before any screen of the running app shows.
        AppStatusManager.getInstance().setAppStatus(AppStatusManager.AppStatusConstant.STATUS_NORMAL);
        // A schedule that has not started, from another sponsor and not yet answered. The user can
        // answer it but cannot change it.
        Activity detail = open(MeetingEnum.MEETING_STATUS_NO_START.code);
        assertEquals(View.VISIBLE, driver.view(detail, R.id.schedule_detail_accept).getVisibility());
        assertEquals(View.VISIBLE, driver.view(detail, R.id.schedule_detail_refuse).getVisibility());
        assertEquals(View.GONE, driver.view(detail, R.id.schedule_detail_edit).getVisibility());
        assertEquals(View.GONE, driver.view(detail, R.id.schedule_detail_delete).getVisibility());
        assertEquals(true, driver.texts(detail).contains("发起人：李娜"));

        // The same unanswered invitation, once it is over, offers no accept button.
        Activity over = open(MeetingEnum.MEETING_STATUS_OVER.code);
        assertEquals(View.GONE, driver.view(over, R.id.schedule_detail_accept).getVisibility());
    }
}
