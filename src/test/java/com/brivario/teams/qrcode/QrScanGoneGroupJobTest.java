/*
 * Logs in, grants the camera permission and opens the scanner through the scan app link. One
 * preview frame carrying the invite code for group "gone", shared by MDEP0002, is fed to it with
 * QrScanJobTest.show. The test then waits for the scanner to finish. Servers start and the app is
 * created in setUp, before the test body, and the looper runs in paused mode.
 */
package com.brivario.teams.qrcode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.brivario.teams.qrcode.barcodescanner.CaptureActivity;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.StartJobsTest;

/** The code of a group the server no longer knows closes the scanner, which has decoded its one code. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class QrScanGoneGroupJobTest {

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
    public void goneGroupsCodeClosesTheScanner() {
        driver.loginToMain(StartJobsTest.MOBILE);
        // The camera permission is granted before the scanner opens, so no permission prompt comes
        // between the open and the frame.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.CAMERA);
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://im.app.example/applink/action/scan")));
        CaptureActivity scanner = driver.follow(CaptureActivity.class);
        // The group id "gone" is the one the document's summary says the server no longer knows.
        QrScanJobTest.show(driver, scanner, "http://qr.example/QR.html?key=" + QRCodeManager.generateEncodeGroupQR("gone", "MDEP0002"));
        // For an unknown group the expected outcome is the scanner finishing, not a chat opening.
        driver.waitFor("the scanner to close", scanner::isFinishing);
    }
}
