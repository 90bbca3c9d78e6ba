package com.brivario.schedule.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;


import java.text.SimpleDateFormat;
import java.util.Arrays;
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
import cn.rongcloud.select.CheckSelectedDetailActivity;
import cn.rongcloud.select.SelectStaffActivity;
import com.brivario.schedule.R;
import standin.appserver.AppServer;
import standin.im.ImServer;

/**
 * A meeting booked from a room's day view invites colleagues through the picker (its answer back on the form),
 * keeps them as people when the picker opens again, loses one on the invitee list, and its 查看参会人 (shown only for
 * two invitees or more) opens the busy/free page, which shows who of the invitees is busy then, and when on the day.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class InviteeBusyJobTest {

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
    public void pickedInviteesAndTheBusyOne() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); // the phone keeps China's time, as the staff's do
        AppServer.grantPermission("calendar:dm");
        AppServer.grantPermission("calendar");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(tomorrow.getTime());
        AppServer.saveScheduleAs("MDEP0003", "季度复盘", day, "20:00", "21:00", "MDEP0001"); // the user busy then, 李娜 free
        Activity main = driver.loginToMain("13800000001");
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(ImServer.connectedUserId()));
        // the picker lists the recent chats: two colleagues write to the user
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"周五发版\"}");
        AppServer.sendAs("MDEP0004", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"市场方案\"}");
        driver.waitFor("their chats", () -> driver.texts(main).containsAll(Arrays.asList("李娜", "刘洋")));

        // a room's day view: tomorrow's 20:00-21:00 (as in RoomBookingJobTest)
        Activity room = RoomBookingJobTest.openRoomTomorrow(driver, main);
        Activity create = driver.newMeetingAt(driver.view(room, R.id.schedule_view), 20, 10);
        driver.waitFor("the user alone invited", () -> driver.texts(create).contains("1 人"));
        assertFalse("查看参会人 for a meeting of one", driver.view(create, R.id.btn_meeting_check_people).isShown());

        SelectStaffActivity pick = addInvitees(create);
        driver.waitFor("the colleagues' chats", () -> driver.texts(pick).containsAll(Arrays.asList("李娜", "刘洋")));
        driver.clickText(pick, "李娜");
        driver.clickText(pick, "刘洋");
        driver.waitFor("two picked", () -> driver.texts(pick).contains("已选择 2 人"));
        driver.click(driver.view(pick, cn.rongcloud.contact.R.id.confirmButton));
        driver.waitFor("three invitees", () -> driver.texts(create).contains("3 人"));

        // opened again, the picker holds them as people, ticked (grey: already invited, taken off on the invitee list)
        SelectStaffActivity again = addInvitees(create);
        driver.waitFor("the two counted as people",
                () -> driver.texts(again).containsAll(Arrays.asList("已选择 2 人", "李娜", "刘洋")));
        for (String name : Arrays.asList("李娜", "刘洋")) {
            ImageView tick = row(again, name).findViewById(cn.rongcloud.contact.R.id.check_iv);
            assertEquals(name, cn.rongcloud.contact.R.drawable.comm_ic_checkbox_full_gray,
                    shadowOf(tick.getDrawable()).getCreatedFromResId());
        }
        driver.click(driver.view(again, cn.rongcloud.contact.R.id.confirmButton));
        driver.waitFor("the picker's answer", again::isDestroyed);

        driver.clickText(create, "参会人"); // the invitee row opens the invitee list
        CheckSelectedDetailActivity invitees = driver.follow(CheckSelectedDetailActivity.class);
        driver.waitFor("the invitees, the picked as people",
                () -> driver.texts(invitees).containsAll(Arrays.asList("李娜", "刘洋")));
        driver.click(row(invitees, "刘洋").findViewById(cn.rongcloud.contact.R.id.rce_delete));
        driver.back();
        driver.waitFor("two invitees", () -> driver.texts(create).contains("2 人"));

        View check = driver.view(create, R.id.btn_meeting_check_people); // at the foot of the form
        driver.idle();
        check.requestRectangleOnScreen(new Rect(0, 0, check.getWidth(), check.getHeight()), true); // the user scrolls
        driver.idle();
        driver.click(check);

        Activity busy = driver.follow(MeetingUserBusyActivity.class);
        driver.waitFor("who is busy, and when", () -> driver.texts(busy).containsAll(
                Arrays.asList("共 2 人参会，空闲 1 人，忙碌 1 人", "张伟", "李娜", "忙碌中", "20:00-21:00")));
        assertFalse(driver.texts(busy).contains("刘洋"));
    }

    /** Taps the add icon that ends the invitee row, and returns the picker it opens. */
    private SelectStaffActivity addInvitees(Activity form) {
        try {
            Thread.sleep(1000); // the icon, as every button without an id, takes one tap a second
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ViewGroup row = driver.view(form, R.id.lly_meeting_people_container);
        driver.click(row.getChildAt(row.getChildCount() - 1));
        return driver.follow(SelectStaffActivity.class);
    }

    /** The list row showing the name. */
    private static View row(Activity screen, String name) {
        View view = AppDriver.findText(screen.getWindow().getDecorView(), name);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
