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
import cn.rongcloud.rce.kit.ui.SplashActivity;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

/** A tap on a chat's push notification when no main screen runs starts the app from its splash, which
 * passes the chat on to the main screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PushColdStartJobTest {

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
    public void tappedPushStartsTheAppOnItsChat() {
        driver.loginToMain(StartJobsTest.MOBILE);
        // Closing the driver ends every activity but keeps the logged-in session, which is the
        // case the broadcast must handle.
        driver.close();
        PushNotificationMessage push = new PushNotificationMessage();
        // The link's query carries the chat's targetId and title, and the two asserts at the end
        // expect these same values as extras on the chat intent.
        push.setIntent("rong://" + driver.app().getPackageName() + "/conversation/private?targetId=MDEP0002&title=李娜");
        // setPackage limits the broadcast to this app, so its own receiver for the clicked action
        // gets it.
        driver.app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_CLICKED)
                .setPackage(driver.app().getPackageName()).putExtra(PushMessageReceiver.EXTRA_MESSAGE, push));
        // follow returns the activities in the order they were started, so the splash has to come
        // before the main screen.
        assertTrue(driver.follow() instanceof SplashActivity);
        assertTrue(driver.follow() instanceof MainActivity);
        Intent chat = driver.nextStarted();
        assertEquals("MDEP0002", chat.getStringExtra(CommonConstant.ConversationConst.TARGET_ID));
        assertEquals("李娜", chat.getStringExtra(CommonConstant.ConversationConst.TITLE));
    }
}
