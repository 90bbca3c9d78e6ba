/*
 * Checks that after login the drawer's status line opens the status select screen, and that the
 * screen lists the statuses 会议中 and 出差中 offered by the server.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose;

import android.app.Activity;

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

/** The drawer's status line opens the status screen with the statuses the server offers. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StatusJobTest {

    private final AppDriver driver = new AppDriver();

    /**
     * Servers are started and the app is created before each test; this class closes no driver
     * afterwards.
     */
    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @Test
    public void drawerStatusOpensTheServersStatuses() {
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.ly_right_bar));
        Activity status = driver.follow(NewPersonalStatusSelectActivity.class);
        // Waits for both names at once, since the list fills in after the screen opens.
        driver.waitFor("the statuses", () -> driver.texts(status).contains("会议中")
                && driver.texts(status).contains("出差中"));
    }
}
