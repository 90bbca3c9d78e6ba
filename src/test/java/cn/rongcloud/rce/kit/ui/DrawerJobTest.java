/*
 * Logs in with a fixed mobile number, opens the main screen's drawer, and polls the visible texts
 * until the user's name, the status-setting entry and a six-digit code all show together.
 */
package cn.rongcloud.rce.kit.ui;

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

/** The drawer of the main screen shows the user, the status line and the VPN one-time code. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class DrawerJobTest {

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
    public void drawerHeaderShowsUserStatusAndVpnCode() {
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        // waitFor retries the condition, so texts that appear after the drawer opens still count.
        // Only a whole text of exactly six digits matches, since String.matches anchors the
        // pattern at both ends.
        driver.waitFor("the header and the code", () -> driver.texts(main).contains("张伟")
                && driver.texts(main).contains("设置状态")
                && driver.texts(main).stream().anyMatch(t -> t.matches("\\d{6}")));
    }
}
