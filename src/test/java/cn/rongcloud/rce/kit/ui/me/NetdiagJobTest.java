/*
 * Opens network diagnosis from the settings, runs it, and waits until the report on screen names
 * the local server host.
 */
package cn.rongcloud.rce.kit.ui.me;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

/** Network diagnosis from the settings reports on the server host. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class NetdiagJobTest {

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
    public void networkDiagnosisReportsTheServerHost() {
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.item_settings));
        Activity settings = driver.follow(SettingActivity.class);
        // Phone state permission is granted just before the diagnosis row is tapped, so the screen
        // opens with it already held.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        driver.click(driver.view(settings, R.id.liv_setting_netdiag));
        Activity netdiag = driver.follow(NetdiagActivity.class);
        // The report only starts on this button tap.
        driver.click(driver.view(netdiag, R.id.btn_diag));
        driver.waitFor("the report", () -> String.join(" ", driver.texts(netdiag)).contains("127.0.0.1"));
    }
}
