/*
 * Logs in, gets a desktop login token from AppServer and opens LoginToComputerActivity with it. It
 * then advances the main looper's clock by five minutes before tapping confirm. The expected
 * outcome is the invalid-token toast, with no user recorded as confirming the token.
 */
package cn.rongcloud.rce.kit.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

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
import standin.appserver.AppServer;

/** A scanned desktop QR code left unconfirmed for five minutes expires: confirming it then is refused. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class DesktopQrExpiryJobTest {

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
    public void expiredQrCodeIsRefused() {
        driver.loginToMain(StartJobsTest.MOBILE);
        String token = AppServer.desktopLoginCode(false);
        Activity confirm = driver.start(new Intent(driver.app(), LoginToComputerActivity.class)
                .putExtra("login_token", token));
        // Idling the paused main looper for five minutes moves its clock past the expiry without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        driver.click(driver.view(confirm, R.id.qr_login_btn));
        assertEquals(confirm.getString(R.string.rce_qr_token_invalid), driver.lastToast());
        // null means the server holds no confirming user for this token.
        assertNull(AppServer.desktopLoginConfirmedBy(token));
    }
}
