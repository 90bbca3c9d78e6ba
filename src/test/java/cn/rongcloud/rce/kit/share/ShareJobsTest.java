/*
 * Drives the share entry through AppDriver: each test starts a SEND intent, then reads the next
 * activity the app asked for and the last toast shown. Both tests rely on start having run the
 * servers and loaded the application, and tearDown closes the driver so the next test begins with
 * nothing pending.
 */
package cn.rongcloud.rce.kit.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.SplashActivity;

/** Another app shares into this one through the manifest's SEND filter (SharedReceiverActivity). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ShareJobsTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void start() {
        AppDriver.startServers();
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void sharedTextGoesToTheAppsStartOrItsShareScreen() {
        driver.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "周报链接"));
        Intent next = driver.nextStarted();
        // The expected target depends on the static MainActivity.isCreate. With the main screen
        // already created, the text goes straight to the share screen. Otherwise it goes through
        // the splash screen, which must then carry the IS_SHARE flag, as the last assertion
        // checks.
        assertEquals(MainActivity.isCreate ? SharedToTeamsActivity.class.getName() : SplashActivity.class.getName(),
                next.getComponent().getClassName());
        assertEquals("周报链接", next.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(MainActivity.isCreate || next.getBooleanExtra(CommonConstant.IS_SHARE, false));
    }

    @Test
    public void aFileOfTheAppsOwnDataIsRefused() throws IOException {
        // The file sits under the app's private files directory, so its file: Uri points into the
        // app's own storage. The app must start nothing and show the failure toast instead.
        File own = new File(driver.app().getFilesDir(), "secret.txt");
        try (FileWriter writer = new FileWriter(own)) {
            writer.write("x");
        }
        driver.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
        assertNull(driver.nextStarted());
        assertEquals("分享失败", driver.lastToast());
    }
}
