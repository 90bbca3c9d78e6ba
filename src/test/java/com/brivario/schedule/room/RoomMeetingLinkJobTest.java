/*
 * Books a room meeting an hour ahead through the gateway's HTTP API with the logged-in user's
 * token, then asks the API for that meeting's video room id. It then opens a join link while a
 * chat is showing. The app may pass the link through several screens, so the test starts each
 * intent the app launches, up to six, until one targets JoinMeetingActivity. That intent must
 * carry the room id from the API. Login has to come before post, because the token is read from
 * the cache when each request is made.
 */
package com.brivario.schedule.room;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.StartJobsTest;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.rtc.JoinMeetingActivity;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;

/** The link of a room booking's video meeting, followed in a chat, opens the join screen of its meeting. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class RoomMeetingLinkJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    /** A POST of the gateway with the logged-in user's token (what the user's desktop client sends). */
    private static JsonObject post(String base, String path, String body) throws Exception {
        // The path goes after base plus the fixed gateway prefix. base is the address that
        // startServers returned.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/qfin-api" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The token is read on every call, so each request carries whatever token the login
        // stored.
        c.setRequestProperty("Authorization", "Bearer " + CacheManager.getInstance().getGetWayToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The whole body is parsed as one JSON object. A status of 400 or above makes
        // getInputStream throw, which fails the test.
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    @Test
    public void bookingLinkOpensItsVideoMeeting() throws Exception {
        String base = AppDriver.startServers();
        Activity main = driver.loginToMain(StartJobsTest.MOBILE);
        // One hour from now, in milliseconds. For example, now at 1,000,000 books 3,600,000 to
        // 7,200,000 after that, so the booking runs from 4,600,000 to 8,200,000.
        long start = System.currentTimeMillis() + 3_600_000L;
        // This assertion treats code 0 as a successful booking.
        assertEquals(0, post(base, "/dgt/meeting/booking/save", "{\"roomId\":1,\"title\":\"周会\",\"startTimestamp\":"
                + start + ",\"endTimestamp\":" + (start + 3_600_000L) + ",\"invitee\":[]}").get("code").getAsInt());
        // This asks for meeting 1, the same id the join link below carries.
        String room = post(base, "/dgt/meeting/booking/join/video/meeting", "{\"meetingId\":1}")
                .getAsJsonObject("data").get("privRoomCuid").getAsString();

        RouteUtils.routeToConversationActivity(main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        ChatActivity chat = driver.follow(ChatActivity.class);
        // The chat's registration on the EventBus is taken as the sign that it has shown.
        driver.waitFor("the chat to show", () -> EventBus.getDefault().isRegistered(chat));
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://im.app.example/applink/action/joinMeeting?params="
                + Uri.encode("{\"meetingId\":\"1\",\"type\":\"room\"}"))));
        // At most six hops. Each round waits for the next started intent, then either stops on the
        // join screen or starts that intent to see what it launches in turn.
        Intent next = null;
        for (int i = 0; i < 6; i++) {
            Intent[] found = new Intent[1];
            driver.waitFor("the next screen", () -> (found[0] = driver.nextStarted()) != null);
            next = found[0];
            // An intent with no component is not the join screen, so it is started like any other.
            if (next.getComponent() != null && JoinMeetingActivity.class.getName().equals(next.getComponent().getClassName())) {
                break;
            }
            driver.start(next);
        }
        // If six hops pass without reaching the join screen, this fails on the last intent seen.
        assertEquals(JoinMeetingActivity.class.getName(), next.getComponent().getClassName());
        // The screen must get the video room id from the API, not the booking id 1 that the link
        // carries.
        assertEquals(room, next.getStringExtra(cn.rongcloud.common.CommonConstant.MeetingConst.MEETING_ID));
    }
}
