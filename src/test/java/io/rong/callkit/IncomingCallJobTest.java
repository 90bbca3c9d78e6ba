/*
 * Sends an audio call invite from another user as an IM message through the app server, and checks
 * the incoming-call box that appears over the screen. setUp starts the servers and the application
 * before each test, and tearDown closes the driver. The helper ring sends one invite, waits for a
 * window that holds the accept button, and checks that the call manager is INCOMING. The test
 * rings twice: it hangs up the first ring and accepts the second. It then expects the call screen,
 * the call service, and the logged-in user joined to the conference room.
 */
package io.rong.callkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.rongcloud.rce.kit.AppDriver;
import io.rong.callkit.message.ZJCallInviteMessage;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.callkit.zj.call.CallService;
import standin.appserver.AppServer;
import standin.conference.ConferenceServer;

/** A call invite arriving as an IM message rings in a box over the screen; declined, then answered. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class IncomingCallJobTest {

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
     * Returns the root view of the incoming-call box for an invite to the given room. The test
     * grants overlay drawing before calling it, because the box is found among the window
     * manager's added windows.
     */
    private View ring(String room) {
        ZJCallInviteMessage invite = new ZJCallInviteMessage();
        invite.setMediaType(CallMediaType.AUDIO);
        invite.setMeetingId(room);
        invite.setJoinPwd("5678");
        invite.setContent("[语音通话]");
        // The encoded invite goes as the message body under the object name ZJ:VCInvite, from
        // MDEP0002 to the logged-in MDEP0001.
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "ZJ:VCInvite", new String(invite.encode()));
        WindowManager wm = driver.app().getSystemService(WindowManager.class);
        // A one-element array lets the lambda hand the found view back out, since a lambda can
        // only capture effectively final locals.
        View[] box = new View[1];
        driver.waitFor("the incoming-call box", () -> {
            // Robolectric's window-manager shadow lists the root views added to the window
            // manager, and the box is the one holding the accept button.
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            for (View v : views) {
                // If several windows hold the button, the last one listed is kept.
                if (v.findViewById(R.id.btn_accept) != null) {
                    box[0] = v;
                }
            }
            return box[0] != null;
        });
        // Finding the box is not enough: the call manager must also be in the INCOMING state.
        assertEquals(CallManager.CallState.INCOMING, CallManager.getInstance().getCallstate());
        return box[0];
    }

    @Test
    public void anInviteRingsAndIsDeclinedOrAnswered() {
        driver.loginToMain("13800000001");
        shadowOf(driver.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        // Opens the room the invite names, with the same join password the invite carries, so
        // answering has a room to join.
        ConferenceServer.open("mr-MDEP0002-call", "", "1234", "5678");

        // Hanging up on the first ring must bring the manager back to IDLE before the second
        // invite rings.
        driver.click(ring("mr-MDEP0002-call").findViewById(R.id.btn_hangup));
        assertEquals(CallManager.CallState.IDLE, CallManager.getInstance().getCallstate());

        driver.click(ring("mr-MDEP0002-call").findViewById(R.id.btn_accept));
        SingleCallActivity call = driver.follow(SingleCallActivity.class);
        driver.followService(CallService.class);
        // Answering counts as done only when the conference server lists the logged-in user as a
        // participant of the caller's room.
        driver.waitFor("the answer to join the caller's room", () -> ConferenceServer.participant("mr-MDEP0002-call", "张伟") != null);
        assertEquals(CallManager.CallState.CONNECT, CallManager.getInstance().getCallstate());
        // The call screen must show a timer reading 00:00.
        assertTrue(driver.texts(call).contains("00:00"));
    }
}
