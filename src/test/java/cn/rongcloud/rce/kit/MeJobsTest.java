package cn.rongcloud.rce.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.ui.me.AboutActivity;
import cn.rongcloud.rce.kit.ui.me.NetdiagActivity;
import cn.rongcloud.rce.kit.ui.me.SaftyActivity;
import cn.rongcloud.rce.kit.ui.me.SettingActivity;
import cn.rongcloud.rce.kit.ui.vpn.VpnInstallTipsActivity;

/** Issue 13: the "me" side, from the main screen against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MeJobsTest {

    private final AppDriver driver = new AppDriver();
    private String base;
    private Activity main;

    @Before
    public void setUp() {
        base = AppDriver.startServers();
        driver.app();
    }

    private Activity main() {
        return main = driver.loginToMain(StartJobsTest.MOBILE);
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void forcedUpdateBlocksTheMainScreen() {
        standin.appserver.AppServer.publishAppVersion("9.0.0", 2112302299L, 1);
        try {
            main();
            driver.waitFor("the upgrade dialog", () -> driver.dialog() != null);
            driver.dialog().onBackPressed();
            assertNotNull(driver.dialog());
        } finally {
            standin.appserver.AppServer.publishAppVersion("3.9.5", 2112302227L, 0);
        }
    }

    @Test
    public void drawerHeaderShowsTheUser() {
        main();
        driver.click(((ViewGroup) driver.view(main, R.id.main_title_bar)).getChildAt(0));
        driver.waitFor("the drawer's header", () -> driver.texts(main).contains("张伟"));
    }

    @Test
    public void fiveTapsOnTheLogoShowDeveloperMode() {
        main();
        Activity about = driver.start(new Intent(driver.app(), AboutActivity.class));
        View debugRow = driver.view(about, R.id.rl_rce_debug);
        assertEquals(View.GONE, debugRow.getVisibility());
        for (int i = 0; i < 5; i++) {
            driver.click(driver.view(about, R.id.img_logo));
        }
        assertEquals(View.VISIBLE, debugRow.getVisibility());
    }

    @Test
    public void clearCacheAsksThenClears() {
        main();
        Activity settings = driver.start(new Intent(driver.app(), SettingActivity.class));
        driver.click(driver.view(settings, R.id.liv_setting_clear_cache));
        driver.click(driver.dialog().findViewById(R.id.popup_dialog_btn_yes));
        assertEquals(settings.getString(R.string.rce_clear_cache_success), driver.lastToast());
    }

    @Test
    public void networkDiagnosisReportsTheServerHost() {
        main();
        shadowOf(driver.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity netdiag = driver.start(new Intent(driver.app(), NetdiagActivity.class));
        driver.click(driver.view(netdiag, R.id.btn_diag));
        driver.waitFor("the report", () -> String.join(" ", driver.texts(netdiag)).contains("127.0.0.1"));
    }

    @Test
    public void safetyPasswordRowOpensThePasswordScreen() {
        main();
        Activity safety = driver.start(new Intent(driver.app(), SaftyActivity.class));
        driver.click(driver.view(safety, R.id.litv_safty_password));
        driver.waitFor("a password screen", () -> {
            Intent next = driver.nextStarted();
            return next != null && next.getComponent().getClassName().startsWith("com.brivario.password");
        });
    }

    @Test
    public void vpnClientLinkPointsAtTheServer() {
        main();
        Activity tips = driver.start(new Intent(driver.app(), VpnInstallTipsActivity.class));
        driver.click(driver.view(tips, R.id.btn_open_vpn));
        Intent browser = driver.nextStarted();
        assertNotNull(browser);
        assertTrue(browser.getDataString().startsWith(base + "/rce-app/clientInstallPack/down"));
    }
}
