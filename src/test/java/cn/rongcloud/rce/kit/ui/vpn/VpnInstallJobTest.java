/*
 * Drives the app from login through a workbench deep link to the VPN install tips, then checks
 * where the tips button sends the user. setUp starts the servers and the application before the
 * test, and tearDown closes the driver after it.
 */
package cn.rongcloud.rce.kit.ui.vpn;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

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

/** The workbench link for app 109 opens the VPN install tips, whose button opens the server's download. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class VpnInstallJobTest {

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
    public void vpnClientLinkPointsAtTheServer() {
        // The base address this returns is the prefix the download link is checked against.
        String base = AppDriver.startServers();
        driver.loginToMain("13800000001");
        // The params value is JSON passed through Uri.encode, so its braces and quotes stay inside
        // one query parameter.
        driver.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("teams://open?action=app-workbench&params=" + Uri.encode("{\"appid\":109}"))));
        Activity tips = driver.follow(VpnInstallTipsActivity.class);
        driver.click(driver.view(tips, R.id.btn_open_vpn));
        Intent browser = driver.nextStarted();
        // The data string is also the assertion message, so a failure shows the address that was
        // actually opened.
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(base + "/rce-app/clientInstallPack/down"));
    }
}
