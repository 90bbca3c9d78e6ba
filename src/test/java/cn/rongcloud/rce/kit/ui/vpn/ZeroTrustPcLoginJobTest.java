/*
 * Logs in on the phone and asks the app server for a desktop login code. The code goes to the
 * verify screen as its login_token extra, the test taps the connect button, and then it waits
 * until the server records the confirmation under the test user.
 */
package cn.rongcloud.rce.kit.ui.vpn;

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
import standin.appserver.AppServer;

/** Verify on the phone a zero-trust login of a PC. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ZeroTrustPcLoginJobTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own driver, which tearDown
     * closes.
     */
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
    public void zeroTrustPcLoginIsVerified() {
        driver.loginToMain(StartJobsTest.MOBILE);
        String token = AppServer.desktopLoginCode(true);
        Activity verify = driver.start(new Intent(driver.app(), VpnVerifyTokenToComputerActivity.class)
                .putExtra("login_token", token));
        driver.click(driver.view(verify, R.id.btn_qr_connect));
        // The wait polls the server, not the screen, so it passes only once the confirmation has
        // reached the server and is recorded for StartJobsTest.USER.
        driver.waitFor("the verification", () -> StartJobsTest.USER.equals(AppServer.desktopLoginConfirmedBy(token)));
    }
}
