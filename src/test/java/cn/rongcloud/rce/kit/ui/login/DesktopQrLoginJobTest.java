/*
 * Opens LoginToComputerActivity with a fresh desktop login token from AppServer and taps confirm
 * once the IM client reports CONNECTED. It then waits until the server records the logged-in user
 * as the token's confirmer.
 */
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
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import standin.appserver.AppServer;

/** Confirm on the phone a desktop login whose QR code was scanned. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class DesktopQrLoginJobTest {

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
    public void desktopQrLoginIsConfirmed() {
        driver.loginToMain(StartJobsTest.MOBILE);
        String token = AppServer.desktopLoginCode(false);
        Activity confirm = driver.start(new Intent(driver.app(), LoginToComputerActivity.class)
                .putExtra("login_token", token));
        // The tap is held until the IM connection is up; the expiry test, which expects a refusal,
        // does not wait for it.
        driver.waitFor("the IM connection", () -> RongIM.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        driver.click(driver.view(confirm, R.id.qr_login_btn));
        // desktopLoginConfirmedBy yields the confirming user id, which is compared with
        // StartJobsTest.USER.
        driver.waitFor("the confirmation", () -> StartJobsTest.USER.equals(AppServer.desktopLoginConfirmedBy(token)));
    }
}
