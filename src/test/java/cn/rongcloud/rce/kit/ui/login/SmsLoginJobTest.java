package cn.rongcloud.rce.kit.ui.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Arrays;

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

/** Log in with the mobile number and the SMS code; the main screen shows its tabs, and its drawer the user. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SmsLoginJobTest {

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
    public void smsLoginShowsTheUsersMainScreen() {
        Activity main = driver.loginToMain(StartJobsTest.MOBILE);
        assertTrue(main instanceof MainActivity);
        // The avatar bar opens the drawer, whose header shows who is logged in.
        driver.click(((ViewGroup) driver.view(main, R.id.main_title_bar)).getChildAt(0));
        driver.drawFrames(main);
        assertTrue(driver.texts(main).toString(), driver.texts(main).containsAll(Arrays.asList("张伟",
                main.getString(R.string.rce_tab_chat), main.getString(R.string.rce_tab_contact))));
    }
}
