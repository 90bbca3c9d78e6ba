/*
 * Drives the app from login through the drawer to the About screen and checks that the developer
 * row, hidden at first, appears once the logo has been tapped five times.
 */
package cn.rongcloud.rce.kit.ui.me;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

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

/** About from the drawer; five taps on the logo show the developer row. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AboutJobTest {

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
    public void fiveTapsOnTheLogoShowDeveloperMode() {
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.item_about));
        Activity about = driver.follow(AboutActivity.class);
        // The row is looked up once, before the taps, and the same view object is checked again
        // afterwards, so its visibility changes in place.
        View debugRow = driver.view(about, R.id.rl_rce_debug);
        assertEquals(View.GONE, debugRow.getVisibility());
        // Exactly five taps are made; the check after the loop proves that five are enough, not
        // that fewer would fail.
        for (int i = 0; i < 5; i++) {
            driver.click(driver.view(about, R.id.img_logo));
        }
        assertEquals(View.VISIBLE, debugRow.getVisibility());
    }
}
