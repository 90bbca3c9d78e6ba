/*
 * Opens the logged-in user's profile from the drawer header and waits until it shows the name and
 * e-mail address the server holds for that user.
 */
package cn.rongcloud.rce.kit.ui.me;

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

/** The drawer's header opens my profile with my name, company and e-mail. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ProfileJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @Test
    public void drawerHeaderOpensMyProfile() {
        // The mobile number decides which account the server logs in.
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.ly_left_bar));
        Activity profile = driver.follow(SetMyStaffProfileActivity.class);
        // Both texts are polled together, since the profile's fields are filled after the screen
        // is already showing.
        driver.waitFor("my profile", () -> driver.texts(profile).contains("张伟")
                && driver.texts(profile).contains("zhang.wei@corp.example.com"));
    }
}
