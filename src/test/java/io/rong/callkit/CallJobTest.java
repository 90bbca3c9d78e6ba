/*
 * Runs one long video-call scenario with a front camera added to the shadowed CameraManager. The
 * user logs in, opens a private chat with MDEP0002 and places a call through placeVideoCall, which
 * returns once the caller is in the conference room. Signals from the contact and from MDEP0003
 * are injected with AppServer.sendAs. Outcomes are read from CallManager's state,
 * ConferenceServer's participant records, ImServer's history and the views held by the window
 * manager. Each call's meeting id from CallDataManager is the room that the participant checks
 * query.
 */
package io.rong.callkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import io.rong.callkit.message.ZJCallAcceptMessage;
import io.rong.callkit.message.ZJCallHangupMessage;
import io.rong.callkit.message.ZJCallInviteMessage;
import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.callkit.zj.call.CallDataManager;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallService;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import standin.appserver.AppServer;
import standin.conference.ConferenceServer;
import standin.im.ImServer;

/**
 * A video call from a chat rings the contact; its controls; another caller meanwhile is answered busy; the call
 * goes on in the floating box and back; hanging up leaves a record in the chat; a call hung up before the answer
 * tells the contact it was cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CallJobTest {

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
    public void aVideoCallFromAChatRingsTheContactAndEndsAsARecord() {
        // Registers one front-facing camera, id "1", at full hardware level, so the call page has
        // a camera for local video.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(driver.app().getSystemService(CameraManager.class)).addCamera("1", front);
        // This account sends as MDEP0001, as the ImServer history checks below show.
        Activity main = driver.loginToMain("13800000001");
        shadowOf(driver.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA);
        RouteUtils.routeToConversationActivity(main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        ChatActivity chat = driver.follow(ChatActivity.class);
        RongExtension extension = chat.findViewById(io.rong.imkit.R.id.rc_extension);
        SingleCallActivity call = placeVideoCall(extension);
        // The meeting id names the conference room that the participant checks below query.
        String room = CallDataManager.getInstance().getCallStartInfo().getMeetingId();
        ViewGroup myPicture = driver.view(call, R.id.rc_voip_call_local_container);
        // The local picture container gains a child once the camera's view is attached.
        driver.waitFor("my camera's picture", () -> myPicture.getChildCount() > 0);
        assertEquals(CallManager.CallState.OUTGOING, CallManager.getInstance().getCallstate());
        // The call must still be OUTGOING and the page must show both the contact's name and the
        // waiting label.
        assertTrue(driver.texts(call).containsAll(Arrays.asList("李娜", "等待接听")));

        // the contact answers; mute, switch to voice, hang up
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "ZJ:VCAccept", new String(new ZJCallAcceptMessage().encode()));
        driver.waitFor("the answer", () -> CallManager.getInstance().getCallstate() == CallManager.CallState.CONNECT);
        // The caller's participant record shows local_audio 0 before the mute and must reach 1
        // after it.
        assertEquals(0, ConferenceServer.participant(room, "张伟").get("local_audio").getAsInt());
        driver.click(driver.view(call, R.id.rc_voip_call_mute));
        driver.waitFor("the mute to reach the room",
                () -> ConferenceServer.participant(room, "张伟").get("local_audio").getAsInt() == 1);
        driver.click(driver.view(call, R.id.rc_voip_switch_to_audio));
        // Switching to voice hides the camera-switch button.
        assertEquals(View.GONE, driver.view(call, R.id.rc_voip_camera_switch).getVisibility());
        // Waits until the call timer shows one second.
        driver.waitFor("a second of talk", () -> driver.texts(call).contains("00:01"));

        // a colleague calling meanwhile is answered busy; his hang-up leaves this call going on
        ZJCallInviteMessage invite = new ZJCallInviteMessage();
        // MDEP0003's audio invite carries its own meeting id and arrives while the call is
        // connected.
        invite.setMediaType(CallMediaType.AUDIO);
        invite.setMeetingId("mr-MDEP0003-call");
        invite.setContent("[语音通话]");
        AppServer.sendAs("MDEP0003", 1, "MDEP0001", "ZJ:VCInvite", new String(invite.encode()));
        // The busy answer is a hang-up from MDEP0001 to MDEP0003 in ImServer's history.
        driver.waitFor("the busy answer", () -> ImServer.history().stream().anyMatch(m -> "MDEP0001".equals(m.fromUserId)
                && "MDEP0003".equals(m.targetId) && "ZJ:VCHangup".equals(m.objectName)));
        ZJCallHangupMessage hangup = new ZJCallHangupMessage();
        hangup.setHangupReason(CallDisconnectedReason.HANGUP);
        // MDEP0003 then hangs up, which must not end the call with MDEP0002.
        AppServer.sendAs("MDEP0003", 1, "MDEP0001", "ZJ:VCHangup", new String(hangup.encode()));
        // The wait also stops if the page finishes, so the assertion below reports that case
        // rather than a timeout.
        driver.waitFor("more talk", () -> call.isFinishing() || driver.texts(call).contains("00:03"));
        assertFalse(call.isFinishing());
        assertEquals(CallManager.CallState.CONNECT, CallManager.getInstance().getCallstate());

        // the call goes on in the floating box; tapped, the call page takes up the time the box counted
        ShadowSettings.setCanDrawOverlays(true);
        driver.click(driver.view(call, R.id.rc_voip_call_minimize));
        WindowManager wm = driver.app().getSystemService(WindowManager.class);
        View[] box = new View[1];
        driver.waitFor("the floating box", () -> {
            // Each view added through the window manager is scanned, and one containing
            // lly_container is taken as the box; if several match, the last one wins.
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                if (v.findViewById(R.id.lly_container) != null) {
                    box[0] = v;
                }
            }
            return box[0] != null;
        });
        TextView boxTime = box[0].findViewById(R.id.rc_time);
        // The box keeps counting; waiting for 00:08 gives a lower bound for the reopened page's
        // time.
        driver.waitFor("talk in the box", () -> "00:08".equals(boxTime.getText().toString()));
        driver.tap(box[0]);
        SingleCallActivity reopened = driver.follow(SingleCallActivity.class);
        String time = ((TextView) driver.view(reopened, R.id.rc_voip_call_status)).getText().toString();
        // mm:ss strings compare in time order, for example "00:09" compared with "00:08" is
        // positive, so this checks that the page carries on from the box's count; the time is the
        // failure message.
        assertTrue(time, time.compareTo("00:08") >= 0);
        driver.click(driver.view(reopened, R.id.rc_voip_call_hangup));
        // The page finishes at once on hang-up, before the room is left.
        assertTrue(reopened.isFinishing());
        // A null participant means the caller has left the room.
        driver.waitFor("the caller to leave the room", () -> ConferenceServer.participant(room, "张伟") == null);
        // the call's record in the chat
        List<Message> latest = new ArrayList<>();
        // Only the newest message of the chat is fetched, and it must be the call's record.
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, "MDEP0002", -1, 1,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        latest.addAll(messages);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                    }
                });
        // Waits until the callback has filled the list.
        driver.waitFor("the chat's history", () -> !latest.isEmpty());
        assertEquals("ZJ:VSTMsg", latest.get(0).getObjectName());

        // a second call hung up before the contact answers tells him it was cancelled
        SingleCallActivity again = placeVideoCall(extension);
        // This second call is never answered, so the waiting label is still shown when it is hung
        // up.
        assertTrue(driver.texts(again).contains("等待接听"));
        driver.click(driver.view(again, R.id.rc_voip_call_hangup));
        List<ImServer.Sent> hangups = new ArrayList<>();
        driver.waitFor("the hang-up to the contact", () -> {
            // The list is rebuilt on every poll, so matches from earlier polls are not counted
            // twice.
            hangups.clear();
            ImServer.history().stream().filter(m -> "MDEP0001".equals(m.fromUserId) && "MDEP0002".equals(m.targetId)
                    && "ZJ:VCHangup".equals(m.objectName)).forEach(hangups::add);
            // Two hang-ups to MDEP0002 are expected: one from the first call and this one.
            return hangups.size() == 2;
        });
        // The later hang-up carries the reason Cancel in its JSON; the content is the failure
        // message.
        assertTrue(hangups.get(1).contentJson, hangups.get(1).contentJson.contains("\"hangupReason\":\"Cancel\""));
    }

    /** Picks the video call from the chat's call button, and follows the call page until it has joined its room. */
    private SingleCallActivity placeVideoCall(RongExtension extension) {
        // i counts the plugins, so the clicked plugin gets its own index in the list.
        int i = 0;
        for (IPluginModule plugin : extension.getPluginModules()) {
            // Plugins are matched by simple class name, and every one with that name is clicked.
            if (plugin.getClass().getSimpleName().equals("RceCombineCallPlugin")) {
                plugin.onClick(extension.getFragment(), extension, i);
            }
            i++;
        }
        // Pending work runs so that the call menu dialog exists before its list is read.
        driver.idle();
        RecyclerView menu = driver.dialogView(cn.rongcloud.rce.kit.R.id.recyclerView);
        driver.click(menu.getChildAt(0)); // 视频通话
        SingleCallActivity call = driver.follow(SingleCallActivity.class);
        // Runs the CallService that the call started.
        driver.followService(CallService.class);
        String room = CallDataManager.getInstance().getCallStartInfo().getMeetingId();
        // Returns only once the caller appears as a room participant, so the caller's checks on
        // the room do not run early.
        driver.waitFor("the call to join its room", () -> ConferenceServer.participant(room, "张伟") != null);
        return call;
    }
}
