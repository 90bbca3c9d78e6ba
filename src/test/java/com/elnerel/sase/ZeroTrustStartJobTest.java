/*
 * Checks the device id held by SaseManager. It is empty once the app is created and before login,
 * and non-empty once login has reached the main screen. Servers start inside the test, before the
 * app is created.
 */
package com.elnerel.sase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;

/** The app starts the zero-trust SDK, which gets its device id once the main screen opens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ZeroTrustStartJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void mainScreenGivesTheStartedSdkItsDeviceId() {
        AppDriver.startServers();
        driver.app();
        // Before the main screen opens, the id is the empty string, not null.
        assertEquals("", SaseManager.getDeviceUUID());
        driver.loginToMain("13800000001");
        // isEmpty would throw on null, so this also requires a non-null id.
        assertFalse(SaseManager.getDeviceUUID().isEmpty());
    }
}
