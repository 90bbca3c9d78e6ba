/*
 * Logs in, logs out from the settings screen opened through the drawer, and proves the logout
 * lasts: after the app is closed and launched again, the first screen is still login.
 */
package cn.rongcloud.rce.kit.ui.me;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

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
import cn.rongcloud.rce.kit.ui.login.LoginActivityMsgCode;

/** Log out by hand from the settings (opened from the drawer): back to the login screen, and a new launch asks for a login again. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class LogoutJobTest {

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
    public void logoutFromSettingsReturnsToLogin() {
        Activity main = driver.loginToMain(StartJobsTest.MOBILE);
        driver.click(((ViewGroup) driver.view(main, R.id.main_title_bar)).getChildAt(0)); // opens the drawer
        // Frames are drawn so the opened drawer's rows are laid out and can be found by their text
        // before the tap.
        driver.drawFrames(main);
        driver.clickText(main, "设置");
        Activity settings = driver.follow(SettingActivity.class);
        driver.click(driver.view(settings, R.id.tv_exit));
        // Tapping exit opens a confirmation dialog, and its OK button is what carries out the
        // logout.
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        driver.follow(LoginActivityMsgCode.class);
        // Closing and then launching again starts a new app run, so the follow below shows where a
        // fresh start lands.
        driver.close();
        driver.launch();
        assertTrue(driver.follow() instanceof LoginActivityMsgCode); // the session is gone
    }
}
