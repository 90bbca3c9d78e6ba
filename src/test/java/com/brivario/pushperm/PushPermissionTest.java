/*
 * Checks that with notifications switched off the settings screen shows it and leads to the system
 * notification page. Notifications are disabled through the NotificationManager shadow, the
 * settings screen starts, its text is checked, the intents started so far are drained, and tapping
 * the notification row and confirming the dialog must start the app-notification-settings action
 * for this package.
 */
package com.brivario.pushperm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.SettingActivity;

/** The settings show that notifications are off and lead to their system page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PushPermissionTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void notificationsOffAreShownAndOpenTheirSettings() {
        AppDriver.startServers();
        driver.launch();
        shadowOf((NotificationManager) driver.app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        SettingActivity settings = (SettingActivity) driver.start(new Intent(driver.app(), SettingActivity.class));
        // The row is expected to show the literal "A" followed by the rce_go_to_open text.
        assertTrue(driver.texts(settings).contains("A" + settings.getString(R.string.rce_go_to_open)));
        // The intent queue is drained until nextStarted() gives null, so the next intent read is
        // the one the tap starts.
        while (driver.nextStarted() != null) {
            // the screens the start opened
        }
        driver.click(driver.view(settings, R.id.liv_setting_notification));
        // The dialog's positive button is what leads on to the system page.
        driver.click(((AlertDialog) driver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Intent next = driver.nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        // The package extra must be this app's, so the system page opens for this app.
        assertEquals(settings.getPackageName(), next.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
