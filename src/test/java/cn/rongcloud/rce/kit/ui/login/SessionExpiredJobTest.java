package cn.rongcloud.rce.kit.ui.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** A forced logout: the RCE login expired on the server; at the next start the refresh is refused and the app
 * goes back to login and says why. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SessionExpiredJobTest {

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
    public void expiredSessionLogsOutWithTheReason() {
        driver.loginToMain(StartJobsTest.MOBILE);
        driver.close();
        AppServer.expireSession(StartJobsTest.USER);
        // Time passes before the next start, on the device's clock and on the real one: the app's network client answers
        // a request repeated within 1 s of the real clock from its first answer (the refresh's own success).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        driver.launch();
        Activity login = driver.follow(LoginActivityMsgCode.class);
        driver.waitFor("the reason", () -> driver.texts(login).contains(login.getString(R.string.qf_txt_logout_rce_token_expired)));
    }
}
