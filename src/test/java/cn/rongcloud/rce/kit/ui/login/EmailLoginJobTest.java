/*
 * Drives the login screen in e-mail mode. The mode switch is tapped and the address goes into the
 * same field used for the mobile number. The code the server recorded for that address is typed
 * in, and the agreement box is ticked before login, which must lead to MainActivity.
 */
package cn.rongcloud.rce.kit.ui.login;

import static org.junit.Assert.assertTrue;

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
import cn.rongcloud.rce.kit.StartJobsTest;
import cn.rongcloud.rce.kit.ui.MainActivity;
import standin.appserver.AppServer;

/** Log in with the e-mail address and the code mailed to it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class EmailLoginJobTest {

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
    public void emailLoginReachesMain() {
        Activity login = driver.launchPastPrivacy();
        // Switches the screen to its other login way; after this, et_login_mobile takes the
        // address.
        driver.click(driver.view(login, R.id.tv_login_way));
        String email = "zhang.wei@corp.example.com";
        driver.type(driver.view(login, R.id.et_login_mobile), email);
        driver.click(driver.view(login, R.id.btn_login_get_code));
        // AppServer.lastCode stays null until the code request reaches the server.
        driver.waitFor("the mail code", () -> AppServer.lastCode(email) != null);
        driver.type(driver.view(login, R.id.et_login_msg_code), AppServer.lastCode(email));
        ((android.widget.CheckBox) driver.view(login, R.id.cb_agreement)).setChecked(true);
        driver.click(driver.view(login, R.id.btn_login));
        assertTrue(driver.follow() instanceof MainActivity);
    }
}
