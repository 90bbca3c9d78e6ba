package com.brivario.schedule.meeting;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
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
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.utils.ScheduleConst;
import standin.appserver.AppServer;

/** Job 11: the invitees' busy/free page of a meeting shows who is busy then, and when on the day. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class InviteeBusyJobTest {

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

    private static MeetingInviteInfo staff(String id, String name) {
        MeetingInviteInfo info = new MeetingInviteInfo();
        info.setId(id);
        info.setMdmCode(id);
        info.setTargetId(id);
        info.setName(name);
        info.setInviteeType(ScheduleConst.SelectIdType.STAFF);
        return info;
    }

    @Test
    public void theBusyInviteeIsCounted() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(tomorrow.getTime());
        AppServer.saveScheduleAs("u2", "季度复盘", day, "20:00", "21:00", "u1");
        Activity main = driver.loginToMain("13800000001");

        SimpleDateFormat china = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA); // the backend's wall time
        china.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        MeetingOrderInfo order = new MeetingOrderInfo(); // what the create page hands on for a room meeting
        order.setRoomId(1);
        order.setStartOrderDateStr(day);
        order.setStartOrderTimeStr("20:30");
        order.setEndOrderTimeStr("21:30");
        order.setStartTimestamp(china.parse(day + " 20:30").getTime());
        order.setEndTimestamp(china.parse(day + " 21:30").getTime());
        List<MeetingInviteInfo> invitees = new ArrayList<>(Arrays.asList(staff("zhangwei", "张伟"), staff("u3", "王强")));
        order.setInvitee(invitees);
        MeetingUserBusyActivity.startActivityForResult(main, order, tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH), 2);
        Activity busy = driver.follow(MeetingUserBusyActivity.class);
        driver.waitFor("who is busy", () -> driver.texts(busy).containsAll(
                Arrays.asList("共 2 人参会，空闲 1 人，忙碌 1 人", "忙碌中")));
    }
}
