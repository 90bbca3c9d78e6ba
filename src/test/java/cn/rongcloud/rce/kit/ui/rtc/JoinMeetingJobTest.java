package cn.rongcloud.rce.kit.ui.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.widget.ShadowTabLayout;
import io.rong.callkit.zj.meeting.MeetingService;
import standin.appserver.AppServer;
import standin.conference.ConferenceServer;

/**
 * Joining another user's meeting by its number: a wrong password is refused, the right one lets me in; once I have
 * left and its host has locked it, joining again tells me it failed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class JoinMeetingJobTest {

    /**
     * A new driver for each test, closed after it; setUp starts the servers and creates the app.
     */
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

    /**
     * Opens the password dialog on the join page, types the password and confirms; the result is
     * checked by the caller.
     */
    private void enterPassword(Activity join, String pwd) throws InterruptedException {
        // The start button drops a tap that comes within a second of the last, so each call waits
        // first.
        Thread.sleep(1000); // the button takes one click a second
        driver.click(driver.view(join, R.id.btn_start_meeting));
        // The dialog counts as open only once it holds the password field, since another dialog
        // may be showing.
        driver.waitFor("the password dialog", () -> driver.dialog() != null
                && driver.dialog().findViewById(R.id.et_pwd_input) != null);
        Dialog dialog = driver.dialog();
        driver.type(dialog.findViewById(R.id.et_pwd_input), pwd);
        driver.click(dialog.findViewById(R.id.tv_ok));
    }

    @Test
    public void aMeetingIsJoinedByNumberAndPassword() throws InterruptedException {
        // The entries are used as: 0 the number typed to join, 1 the password, 2 the room key at
        // ConferenceServer, 3 passed on to ConferenceServer.join.
        String[] meeting = AppServer.startMeetingAs("MDEP0002", "需求评审");
        ConferenceServer.join(meeting[2], meeting[3], "李娜");
        Activity main = driver.loginToMain("13800000001");
        driver.grantMediaDevices();
        ShadowTabLayout tabs = driver.view(main, R.id.main_tab_layout);
        driver.click(tabs.getTabLayout().getTabByKey("meeting"));
        Activity meetings = driver.follow(OnlineMeetingMainActivity.class);
        driver.click(driver.view(meetings, R.id.tv_online_meeting_join));
        Activity join = driver.follow(JoinMeetingActivity.class);
        android.widget.TextView myName = driver.view(join, R.id.tv_user_name);
        driver.waitFor("my name on the page", () -> "张伟".contentEquals(myName.getText()));
        driver.type(driver.view(join, R.id.et_meeting_id), meeting[0]);

        // Picks a password that surely differs from the real one: "1111" if the real one is
        // "0000", otherwise "0000".
        enterPassword(join, "0000".equals(meeting[1]) ? "1111" : "0000");
        driver.waitFor("the refusal", () -> "会议密码错误".equals(driver.lastToast()));

        enterPassword(join, meeting[1]);
        Activity inMeeting = driver.follow(StartMeetingActivityGrid.class);
        driver.followService(MeetingService.class);
        driver.waitFor("me in the meeting", () -> ConferenceServer.participant(meeting[2], "张伟") != null);
        assertEquals("guest", ConferenceServer.participant(meeting[2], "张伟").get("role").getAsString());
        // Two in the room: 李娜, who joined first, and me.
        assertEquals(2, ConferenceServer.participantNames(meeting[2]).size());

        // I leave, the host locks the meeting, and joining it again tells me it failed
        driver.click(driver.view(inMeeting, R.id.tv_meeting_hangup));
        driver.waitFor("the meeting screen closed", inMeeting::isFinishing);
        // Both checks are needed: the screen closing doesn't show that the server has dropped me.
        driver.waitFor("me out of the meeting", () -> ConferenceServer.participant(meeting[2], "张伟") == null);
        ConferenceServer.lock(meeting[2]);
        driver.click(tabs.getTabLayout().getTabByKey("meeting"));
        meetings = driver.follow(OnlineMeetingMainActivity.class);
        driver.click(driver.view(meetings, R.id.tv_online_meeting_join));
        Activity again = driver.follow(JoinMeetingActivity.class);
        driver.type(driver.view(again, R.id.et_meeting_id), meeting[0]);
        enterPassword(again, meeting[1]);
        // The meeting screen and service still start with the right password; the refusal comes
        // from the server afterwards.
        driver.follow(StartMeetingActivityGrid.class);
        driver.followService(MeetingService.class);
        driver.waitFor("the join failed", () -> "加入会议失败".equals(driver.lastToast()));
        assertNull(ConferenceServer.participant(meeting[2], "张伟"));
    }
}
