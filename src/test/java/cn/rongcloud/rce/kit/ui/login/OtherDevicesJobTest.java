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

/** The desktop online before login shows the main screen's bar, which opens the device manager; mute the phone while the desktop is
 * online, lock the signed-in desktop, and unlock it from the screen its lock notice opens; log it out. */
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
        AppServer.signInDesktop(StartJobsTest.USER); // the desktop client is online before the phone logs in
        Activity main = driver.loginToMain(StartJobsTest.MOBILE);
        String bar = driver.app().getString(R.string.rce_qr_login_status_pc);
        driver.waitFor("the desktop-online bar", () -> driver.texts(main).contains(bar));
        driver.clickText(main, bar);
        Activity devices = driver.follow(MoreDevicesManagerActivity.class);
        driver.waitFor("the desktop's state", () -> driver.view(devices, R.id.switch_button_lock).isShown()
                && driver.view(devices, R.id.switch_button_stop).isShown());
        boolean muted = AppServer.mobileNotify(StartJobsTest.USER); // phone pushes off while the desktop is online
        driver.click(driver.view(devices, R.id.switch_button_stop));
        driver.waitFor("the push setting", () -> AppServer.mobileNotify(StartJobsTest.USER) != muted);
        driver.click(driver.view(devices, R.id.switch_button_lock));
        driver.waitFor("the lock", () -> AppServer.desktopLocked(StartJobsTest.USER));
        // The desktop's lock notice arrives as a push; tapped, it opens the unlock screen while the desktop is locked.
        PushNotificationMessage push = new PushNotificationMessage();
        push.setObjectName("RCE:MultiClient");
        driver.app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_CLICKED)
                .setPackage(driver.app().getPackageName()).putExtra(PushMessageReceiver.EXTRA_MESSAGE, push));
        Activity locked = driver.follow(MultiClientActivity.class);
        driver.click(driver.view(locked, R.id.unlock));
        driver.waitFor("the unlock", () -> !AppServer.desktopLocked(StartJobsTest.USER) && locked.isFinishing());
        driver.click(driver.view(devices, R.id.qr_quit_btn)); // log the desktop out
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        driver.waitFor("the desktop's logout", () -> !AppServer.desktopSignedIn(StartJobsTest.USER));
    }
}
