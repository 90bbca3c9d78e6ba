package cn.rongcloud.rce.kit.ui.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.StartJobsTest;
import cn.rongcloud.rce.kit.ui.MainActivity;

/** The silent session refresh: back on the main screen, the app renews its gateway token from its RCE
 * session (user/login_refresh, then token/im/login) without asking the user. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SessionRefreshJobTest {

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
    public void relaunchRenewsTheGatewayToken() {
        driver.loginToMain(StartJobsTest.MOBILE);
        for (int i = 0; i < 40; i++) {
            driver.idle();
        }
        String before = CacheManager.getInstance().getGetWayToken();
        driver.close();
        // time passes before the next start (the app answers a request repeated within 1 s from its first answer)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        driver.launch();
        assertTrue(driver.follow() instanceof MainActivity);
        driver.waitFor("a renewed gateway token", () -> !before.equals(CacheManager.getInstance().getGetWayToken()));
    }
}
