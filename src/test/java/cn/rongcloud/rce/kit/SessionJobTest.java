/*
 * Checks launch routing on both sides of a session within one test. loginToMain drives a launch
 * with no session through login onto the main screen. The driver is then closed, and a second
 * plain launch must follow straight to MainActivity. setUp starts the servers and the application;
 * tearDown closes the driver so no activity outlives the test.
 */
package cn.rongcloud.rce.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.login.LoginActivityMsgCode;
import cn.rongcloud.rce.kit.ui.login.LoginToComputerActivity;
import cn.rongcloud.rce.kit.ui.login.MoreDevicesManagerActivity;
import cn.rongcloud.rce.kit.ui.login.MultiClientActivity;
import cn.rongcloud.rce.kit.ui.login.SearchMobileAreaCodeActivity;
import cn.rongcloud.rce.kit.ui.me.SettingActivity;
import cn.rongcloud.rce.kit.ui.vpn.VpnVerifyTokenToComputerActivity;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.utils.RouteUtils;
import standin.appserver.AppServer;

/** Launch with no session opens login; after login, a new launch opens the main screen. Its own class: a
 * login leaves the session in the app's static state for the rest of the JVM. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SessionJobTest {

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
    public void launchWithoutSessionOpensLoginAndWithOneOpensMain() {
        // With no session yet, loginToMain has to pass through the login screen and must end on
        // the main screen.
        Activity main = driver.loginToMain(StartJobsTest.MOBILE);
        assertTrue(main instanceof MainActivity);
        // close ends the activities but not the session, so the next launch takes the logged-in
        // branch.
        driver.close();
        // launch starts the app as the launcher would; follow below reads where it went.
        driver.launch();
        // With a session the launch must skip login and land on MainActivity.
        assertTrue(driver.follow() instanceof MainActivity);
    }
}
