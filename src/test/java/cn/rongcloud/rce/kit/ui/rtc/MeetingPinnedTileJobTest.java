/*
 * Starts an instant meeting, lets two more people join (one with an SSRC of 3000000000), and waits
 * for three tiles. It then taps the first tile, which hides the tile list, and presses back, after
 * which the tiles show again and the meeting screen stays open.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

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
import io.rong.callkit.zj.meeting.MeetinglDataManager;
import standin.conference.ConferenceServer;

/**
 * In a meeting of three (one sending from an SSRC past 2^31), a tapped tile fills the screen; back brings the tiles
 * again, still in the meeting.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MeetingPinnedTileJobTest {

    /**
     * A new driver for each test, closed in tearDown.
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

    @Test
    public void backFromAPinnedTileReturnsToTheTiles() {
        Activity main = driver.loginToMain("13800000001");
        StartMeetingActivityGrid meeting = MeetingJobTest.startInstantMeeting(driver, main);
        String room = MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingId();
        // Others join with the meeting's join password, read from the same start info as the room.
        String pin = MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingJoinPwd();
        ConferenceServer.join(room, pin, "李娜");
        // 3000000000 is above 2^31 - 1, so it can't be held in a signed 32-bit int.
        ConferenceServer.join(room, pin, "王芳", 3000000000L); // an SSRC above the signed 32-bit range
        RecyclerView tiles = driver.view(meeting, R.id.rv_multi_peopleview);
        // Waits for the adapter to hold three items and for at least one child to be laid out,
        // since the tap below takes child 0.
        driver.waitFor("three tiles", () -> tiles.isShown() && tiles.getAdapter().getItemCount() == 3
                && tiles.getChildCount() > 0);

        driver.click(tiles.getChildAt(0));
        // A pinned tile fills the screen, which shows as the tile list no longer being shown.
        driver.waitFor("the tile pinned", () -> !tiles.isShown());
        driver.back();
        driver.waitFor("the tiles again", () -> tiles.isShown());
        // Back left the pinned view without leaving the meeting.
        assertFalse(meeting.isFinishing());
    }
}
