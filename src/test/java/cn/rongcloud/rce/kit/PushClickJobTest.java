/*
 * Simulates a notification tap on a running app: after login, a click broadcast carrying a
 * private-chat push reaches the app. The test checks that MainActivity comes up and then starts a
 * screen with the push's target id and title. Each test gets a fresh AppDriver, set up before and
 * closed after it.
 */
package cn.rongcloud.rce.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.ui.MainActivity;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

/** A tap on a chat's push notification while the app runs opens the main screen on that chat. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PushClickJobTest {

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
    public void tappedPushOpensItsChat() {
        // The user is logged in and on the main screen first, so the click is handled while the
        // app runs.
        driver.loginToMain(StartJobsTest.MOBILE);
        PushNotificationMessage push = new PushNotificationMessage();
        push.setTargetId("MDEP0002");
        push.setConversationType(RongPushClient.ConversationType.PRIVATE);
        push.setPushTitle("李娜");
        // setPackage makes the broadcast explicit, so only this app's receivers get the click.
        driver.app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_CLICKED)
                .setPackage(driver.app().getPackageName()).putExtra(PushMessageReceiver.EXTRA_MESSAGE, push));
        assertTrue(driver.follow() instanceof MainActivity);
        // The chat intent is read only after the main screen is followed, since that screen starts
        // it.
        Intent chat = driver.nextStarted();
        assertEquals("MDEP0002", chat.getStringExtra(CommonConstant.ConversationConst.TARGET_ID));
        assertEquals("李娜", chat.getStringExtra(CommonConstant.ConversationConst.TITLE));
    }
}
