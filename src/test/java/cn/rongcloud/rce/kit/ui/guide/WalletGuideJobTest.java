/*
 * Checks the wallet guide, a GuideCaseView added to the main window's decor when the drawer opens
 * for a user holding the g:qifupay permission. The guide helper looks for it among the decor's
 * direct children. The test confirms the guide, closes and reopens the drawer, and expects none.
 */
package cn.rongcloud.rce.kit.ui.guide;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import com.xuexiang.xui.widget.guidview.GuideCaseView;
import standin.appserver.AppServer;

/** A user with the wallet sees its one-time guide when the drawer opens, and never again once it is confirmed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletGuideJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Only direct children of the decor view are searched; returns null when the guide is absent.
     */
    private static GuideCaseView guide(Activity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof GuideCaseView) {
                return (GuideCaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void walletGuideShowsOnceOnTheDrawer() {
        // Servers start inside the test rather than in a setUp, so the permission is granted
        // before driver.app and the login.
        AppDriver.startServers();
        AppServer.grantPermission("g:qifupay");
        driver.app();
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.waitFor("the wallet guide", () -> guide(main) != null);
        // The cached wallet-guide flag reads true once the guide has shown.
        assertTrue(TeamsCacheUtil.getInstance().getAppWalletGuide());
        driver.click(guide(main).findViewById(R.id.popup_dialog_button_ok));
        driver.waitFor("the guide to go", () -> guide(main) == null);

        DrawerLayout drawer = driver.view(main, R.id.drawer_layout);
        drawer.closeDrawers();
        // Each poll draws a frame so the closing drawer can advance until the nav view no longer
        // counts as open.
        driver.waitFor("the drawer to close", () -> {
            driver.draw(main);
            return !drawer.isDrawerOpen(driver.view(main, R.id.nav_view));
        });
        driver.openDrawer(main);
        driver.idle();
        assertNull(guide(main));
    }
}
