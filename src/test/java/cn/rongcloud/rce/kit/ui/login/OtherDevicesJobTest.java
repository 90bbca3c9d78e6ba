package cn.rongcloud.rce.kit.ui.login;

import android.app.Activity;
import android.content.Intent;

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
import cn.rongcloud.rce.kit.StartJobsTest;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;
import standin.appserver.AppServer;

/** Issue 6: lock the signed-in desktop from the device manager, and unlock it from the screen its lock
 * notice opens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class OtherDevicesJobTest {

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
    public void otherDeviceIsLockedAndUnlocked() {
        driver.loginToMain(StartJobsTest.MOBILE);
        AppServer.signInDesktop(StartJobsTest.USER);
        Activity devices = driver.start(new Intent(driver.app(), MoreDevicesManagerActivity.class));
        driver.waitFor("the desktop's state", () -> driver.view(devices, R.id.switch_button_lock).isShown());
        driver.click(driver.view(devices, R.id.switch_button_lock));
        driver.waitFor("the lock", () -> AppServer.desktopLocked(StartJobsTest.USER));
        // The desktop's lock notice arrives as a push; tapped, it opens the unlock screen while the desktop is locked.
        PushNotificationMessage push = new PushNotificationMessage();
        push.setObjectName("RCE:MultiClient");
        driver.app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_CLICKED)
                .setPackage(driver.app().getPackageName()).putExtra(PushMessageReceiver.EXTRA_MESSAGE, push));
        Activity locked = driver.follow(MultiClientActivity.class);
        driver.click(driver.view(locked, R.id.unlock));
        driver.waitFor("the unlock", () -> !AppServer.desktopLocked(StartJobsTest.USER));
    }
}
