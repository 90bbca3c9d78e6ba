package cn.rongcloud.rce.kit.ui.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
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
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.widget.ShadowTabLayout;
import com.brivario.schedule.meeting.MeetingOrderActivity;
import io.rong.callkit.zj.meeting.MeetingService;
import io.rong.callkit.zj.meeting.MeetinglDataManager;
import standin.conference.ConferenceServer;

/**
 * An instant meeting from the 会议 tab; the host turns off the mic, its sheets outlast a turn of the device, and
 * the host ends it for all; it is listed. A meeting booked there late in the evening ends on the next day.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MeetingJobTest {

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
    public void anInstantMeetingRunsAndTheHostEndsItForAll() {

        Activity main = driver.loginToMain("13800000001");
        StartMeetingActivityGrid meeting = startInstantMeeting(driver, main);
        String room = MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingId();
        assertEquals("chair", ConferenceServer.participant(room, "张伟").get("role").getAsString());

        // mic off reaches the room
        driver.click(driver.view(meeting, R.id.iv_mic));
        driver.waitFor("the mic off in the room",
                () -> ConferenceServer.participant(room, "张伟").get("local_audio").getAsInt() == 1);

        // the host's sheet for a participant, and the meeting's info sheet, show the same once the device turns
        ConferenceServer.join(room, MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingJoinPwd(), "李娜");
        TextView count = driver.view(meeting, R.id.tv_participants_count);
        driver.waitFor("two in the meeting", () -> "2".contentEquals(count.getText()));
        driver.click(count);
        Activity participants = driver.follow(OnlineMeetingParticipantsActivity.class);
        driver.waitFor("李娜 in the list", () -> driver.texts(participants).contains("李娜"));
        driver.clickText(participants, "李娜");
        driver.waitFor("the sheet for 李娜", () -> "李娜".equals(dialogText(R.id.tv_user_name)));
        driver.rotate();
        driver.waitFor("the sheet for 李娜 again", () -> "李娜".equals(dialogText(R.id.tv_user_name)));
        driver.back();
        meeting = driver.follow(StartMeetingActivityGrid.class);
        driver.click(driver.view(meeting, R.id.ll_meeting_nav_title));
        driver.waitFor("the meeting info", () -> "周会".equals(dialogText(R.id.tv_meeting_subject)));
        meeting = (StartMeetingActivityGrid) driver.rotate();
        driver.waitFor("the meeting info again", () -> "周会".equals(dialogText(R.id.tv_meeting_subject)));
        driver.click(driver.dialogView(R.id.btn_copy_join_meeting_info));

        // the host ends the meeting for all
        driver.click(meeting.findViewById(R.id.tv_meeting_hangup));
        PopupWindow[] menu = new PopupWindow[1];
        driver.waitFor("the hang-up menu", () -> (menu[0] = shadowOf(driver.app()).getLatestPopupWindow()) != null
                && menu[0].isShowing());
        driver.click(menu[0].getContentView().findViewById(R.id.tv_menuitem_stop));
        driver.click(driver.dialogView(io.rong.callkit.R.id.popup_dialog_button_ok));
        driver.waitFor("the meeting to end", () -> !ConferenceServer.inProgress(room));

        // my meetings list it among those held
        ShadowTabLayout tabs = driver.view(main, R.id.main_tab_layout);
        driver.click(tabs.getTabLayout().getTabByKey("meeting"));
        Activity list = driver.follow(OnlineMeetingMainActivity.class);
        driver.waitFor("the meeting in my list", () -> driver.texts(list).contains("周会"));

        // booked there late in the evening (the phone's clock at 23:20, its zone so chosen), the form's meeting
        // starts at 23:30 (or 23:45) today and ends 30 minutes later, on the next day
        int utcMinute = ZonedDateTime.now(ZoneOffset.UTC).get(ChronoField.MINUTE_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(
                (Math.floorMod(23 * 60 + 20 - utcMinute + 720, 1440) - 720) * 60)));
        driver.click(driver.view(list, R.id.tv_online_meeting_order));
        Activity form = driver.follow(MeetingOrderActivity.class);
        SimpleDateFormat monthDay = new SimpleDateFormat("MM月dd日", Locale.CHINA);
        Calendar day = Calendar.getInstance();
        String today = monthDay.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, 1);
        String start = ((TextView) driver.view(form, com.brivario.schedule.R.id.tv_start_date)).getText().toString();
        String end = ((TextView) driver.view(form, com.brivario.schedule.R.id.tv_end_date)).getText().toString();
        assertTrue(start, start.startsWith(today));
        assertTrue(end, end.startsWith(monthDay.format(day.getTime())));
    }

    /** The text of the view of this id in the dialog showing, or null. */
    private String dialogText(int id) {
        TextView view = driver.dialog() == null ? null : driver.dialog().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** From the main screen, the meeting tab starts the instant meeting 周会; its screen, once 张伟 is in the room. */
    static StartMeetingActivityGrid startInstantMeeting(AppDriver driver, Activity main) {
        driver.grantMediaDevices();
        ShadowTabLayout tabs = driver.view(main, R.id.main_tab_layout);
        driver.click(tabs.getTabLayout().getTabByKey("meeting"));
        Activity meetings = driver.follow(OnlineMeetingMainActivity.class);
        driver.click(driver.view(meetings, R.id.tv_online_meeting_create));
        Activity create = driver.follow(JoinMeetingActivity.class);
        android.widget.TextView myName = driver.view(create, R.id.tv_user_name);
        driver.waitFor("my name on the page", () -> "张伟".contentEquals(myName.getText()));
        driver.type(driver.view(create, R.id.et_meeting_id), "周会");
        driver.click(driver.view(create, R.id.btn_start_meeting));
        StartMeetingActivityGrid meeting = driver.follow(StartMeetingActivityGrid.class);
        driver.followService(MeetingService.class);
        String room = MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingId();
        driver.waitFor("me in the room", () -> ConferenceServer.participant(room, "张伟") != null);
        return meeting;
    }
}
