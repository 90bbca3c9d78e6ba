/*
 * Exercises two settings reached from the drawer. Clearing the cache shows a confirmation and,
 * once it is confirmed, reports success and deletes a file the test placed in the cache directory.
 * Turning off meeting detection must outlast leaving the screen: a fresh settings screen opened
 * later still shows the switch off.
 */
package cn.rongcloud.rce.kit.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.CompoundButton;

import java.io.File;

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

/**
 * Settings from the drawer; clearing the cache asks, then empties the cache directory; the meeting-detection switch
 * shows, when the screen opens again, what the user set.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SettingJobTest {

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
    public void clearCacheAsksThenClears() throws Exception {
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.item_settings));
        Activity settings = driver.follow(SettingActivity.class);
        // An empty file is placed in the cache directory; its absence afterwards proves the cache
        // was emptied.
        File cached = new File(settings.getCacheDir(), "page.tmp");
        cached.createNewFile();
        driver.click(driver.view(settings, R.id.liv_setting_clear_cache));
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        assertEquals(settings.getString(R.string.rce_clear_cache_success), driver.lastToast());
        assertFalse(cached.exists());

        CompoundButton detect = driver.view(settings, R.id.view_switch_detect_meetings).findViewById(R.id.switch_button);
        // A single click leaves the switch off, which means it starts on for a new login.
        driver.click(detect);
        assertFalse(detect.isChecked());
        driver.back();
        Thread.sleep(1000); // as a user takes: the drawer drops a tap within 800 ms of the last one
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.item_settings));
        // A new SettingActivity instance reads the switch state afresh, so its off value must come
        // from what was stored, not from the old view.
        Activity again = driver.follow(SettingActivity.class);
        assertFalse(((CompoundButton) driver.view(again, R.id.view_switch_detect_meetings)
                .findViewById(R.id.switch_button)).isChecked());
    }
}
