package cn.rongcloud.rce.kit.ui.rtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;

import java.time.Duration;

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
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.callkit.zj.meeting.MeetinglDataManager;
import standin.appserver.AppServer;

/**
 * Poor quality is reported and the meeting rated. The media stand-in sends no frames, so my camera's
 * video samples at 0 fps score below the server's rule: the meeting screen asks whether something is wrong,
 * and what I tick goes to the server. Leaving a meeting I was in for at least the server's minimum (5 minutes,
 * counted from my own join on System.currentTimeMillis) opens the rating page (the H5 feedback page with the
 * meeting number).
 * The meeting screen's class is instrumented so its System.currentTimeMillis reads the looper's clock,
 * which the test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi",
        instrumentedPackages = "cn.rongcloud.rce.kit.ui.rtc.StartMeetingActivityGrid")
public class RateMeetingJobTest {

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
    public void poorVideoIsReportedAndLeavingOpensTheRatingPage() {
        AppServer.grantPermission("calendar:abnormal");
        Activity main = driver.loginToMain("13800000001");
        StartMeetingActivityGrid meeting = MeetingJobTest.startInstantMeeting(driver, main);
        String room = MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingId();
        String number = MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingNo();

        driver.waitFor("the call connected", () -> MeetingManager.getInstance().isInConference());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        driver.waitFor("the quality prompt", () -> meeting.findViewById(R.id.btn_true) != null
                && meeting.findViewById(R.id.btn_true).isShown());
        driver.click(meeting.findViewById(R.id.btn_true));
        CheckBox notSeen = driver.dialogView(R.id.av_exception_not_see_btn);
        Dialog ask = driver.dialog();
        driver.click(notSeen);
        driver.click(ask.findViewById(R.id.tv_commit));
        driver.waitFor("the report", () -> !AppServer.meetingFeedback().isEmpty());
        JsonObject report = AppServer.meetingFeedback().get(0);
        assertEquals(number, report.get("meetingNo").getAsString());
        assertEquals(notSeen.getText().toString(), report.get("checkedBug").getAsString());
        driver.click(meeting.findViewById(R.id.tv_meeting_hangup));
        PopupWindow[] menu = new PopupWindow[1];
        driver.waitFor("the hang-up menu", () -> (menu[0] = shadowOf(driver.app()).getLatestPopupWindow()) != null
                && menu[0].isShowing());
        driver.click(menu[0].getContentView().findViewById(R.id.tv_menuitem_exit));
        Intent page = driver.nextStarted();
        while (page != null && !RceWebBridgeActivity.class.getName().equals(page.getComponent().getClassName())) {
            page = driver.nextStarted();
        }
        String url = page.getStringExtra("web_url");
        assertEquals("/discover/meeting/feedback?meetingNo=" + number,
                url.substring(url.indexOf("/discover")));
    }
}
