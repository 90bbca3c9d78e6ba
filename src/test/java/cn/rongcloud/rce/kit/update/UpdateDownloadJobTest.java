/*
 * Publishes a newer app version on the server and logs in. The test accepts the upgrade dialog,
 * runs the captured update service by hand, and waits for a view intent with the Android
 * package-archive MIME type. Each step depends on the one before it: the dialog needs the
 * published version, and the service needs the intent that tapping OK starts.
 */
package cn.rongcloud.rce.kit.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;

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
import standin.appserver.AppServer;

/** A newer version offered on the main screen downloads from the server and opens the installer. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class UpdateDownloadJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @Test
    public void offeredUpdateDownloadsAndOpensTheInstaller() {
        // The version is published before login so that it is already on the server when the main
        // screen looks for an update.
        AppServer.publishAppVersion("9.0.0", 2112302299L, 0);
        // This makes PackageManager.canRequestPackageInstalls report true for the app, so the app
        // is allowed to hand the download to the installer.
        shadowOf(driver.app().getPackageManager()).setCanRequestPackageInstalls(true);
        driver.loginToMain("13800000001");
        driver.waitFor("the upgrade dialog", () -> driver.dialog() != null);
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        Intent download;
        // Started services are read one at a time until the UpdateService intent turns up.
        // Services started earlier are skipped, and the loop relies on that intent being queued.
        do {
            download = shadowOf(driver.app()).getNextStartedService();
        } while (!UpdateService.class.getName().equals(download.getComponent().getClassName()));
        // Robolectric records started services but does not run them, so the service is built from
        // the captured intent and given one start command, with flags 0 and start id 1.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        Intent[] installer = new Intent[1];
        // The one-element array lets the lambda hand the intent out. Started intents that are not
        // ACTION_VIEW are used up and skipped.
        driver.waitFor("the installer", () -> (installer[0] = driver.nextStarted()) != null
                && Intent.ACTION_VIEW.equals(installer[0].getAction()));
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
    }
}
