package io.rong.callkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.ViewGroup;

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
import org.robolectric.shadows.ShadowCameraCharacteristics;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import io.rong.callkit.message.ZJCallAcceptMessage;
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

/** A video call from a chat rings the contact; its controls; hanging up leaves a record in the chat. */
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
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(driver.app().getSystemService(CameraManager.class)).addCamera("1", front);
        Activity main = driver.loginToMain("13800000001");
        shadowOf(driver.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA);
        RouteUtils.routeToConversationActivity(main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        ChatActivity chat = driver.follow(ChatActivity.class);
        RongExtension extension = chat.findViewById(io.rong.imkit.R.id.rc_extension);
        int i = 0;
        for (IPluginModule plugin : extension.getPluginModules()) {
            if (plugin.getClass().getSimpleName().equals("RceCombineCallPlugin")) {
                plugin.onClick(extension.getFragment(), extension, i);
            }
            i++;
        }
        driver.idle();
        RecyclerView menu = driver.dialogView(cn.rongcloud.rce.kit.R.id.recyclerView);
        driver.click(menu.getChildAt(0)); // 视频通话
        SingleCallActivity call = driver.follow(SingleCallActivity.class);
        driver.followService(CallService.class);
        String room = CallDataManager.getInstance().getCallStartInfo().getMeetingId();
        driver.waitFor("the call to join its room", () -> ConferenceServer.participant(room, "张伟") != null);
        ViewGroup myPicture = driver.view(call, R.id.rc_voip_call_local_container);
        driver.waitFor("my camera's picture", () -> myPicture.getChildCount() > 0);
        assertEquals(CallManager.CallState.OUTGOING, CallManager.getInstance().getCallstate());
        assertTrue(driver.texts(call).containsAll(Arrays.asList("李娜", "等待接听")));

        // the contact answers; mute, switch to voice, hang up
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "ZJ:VCAccept", new String(new ZJCallAcceptMessage().encode()));
        driver.waitFor("the answer", () -> CallManager.getInstance().getCallstate() == CallManager.CallState.CONNECT);
        assertEquals(0, ConferenceServer.participant(room, "张伟").get("local_audio").getAsInt());
        driver.click(driver.view(call, R.id.rc_voip_call_mute));
        driver.waitFor("the mute to reach the room",
                () -> ConferenceServer.participant(room, "张伟").get("local_audio").getAsInt() == 1);
        driver.click(driver.view(call, R.id.rc_voip_switch_to_audio));
        assertEquals(View.GONE, driver.view(call, R.id.rc_voip_camera_switch).getVisibility());
        driver.waitFor("a second of talk", () -> driver.texts(call).contains("00:01"));
        driver.click(driver.view(call, R.id.rc_voip_call_hangup));
        assertTrue(call.isFinishing());
        driver.waitFor("the caller to leave the room", () -> ConferenceServer.participant(room, "张伟") == null);
        // the call's record in the chat
        List<Message> latest = new ArrayList<>();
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
        driver.waitFor("the chat's history", () -> !latest.isEmpty());
        assertEquals("ZJ:VSTMsg", latest.get(0).getObjectName());
    }
}
