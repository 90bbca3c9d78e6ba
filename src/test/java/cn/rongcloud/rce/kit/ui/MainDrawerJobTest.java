package cn.rongcloud.rce.kit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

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
import cn.rongcloud.rce.kit.StartJobsTest;
import cn.rongcloud.rce.kit.pendants.MyPortraitPendantsActivity;
import cn.rongcloud.rce.kit.ui.me.AboutActivity;
import com.brivario.teams.favorites.activity.FavoritesListActivity;
import io.rong.imkit.utils.RouteUtils;

/** Issue 6: the main screen's drawer: its entries open their screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MainDrawerJobTest {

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
    public void drawerEntriesOpenTheirScreens() {
        Activity main = driver.loginToMain(StartJobsTest.MOBILE);
        driver.click(((ViewGroup) driver.view(main, R.id.main_title_bar)).getChildAt(0));
        driver.drawFrames(main);
        int[] items = {R.id.item_about, R.id.item_collect, R.id.item_pendants, R.id.item_contactcard};
        Class<?>[] screens = {AboutActivity.class, FavoritesListActivity.class, MyPortraitPendantsActivity.class,
                RouteUtils.getRouteToActivity(RouteUtils.RongActivityType.UserDetailActivity)};
        for (int i = 0; i < items.length; i++) {
            View item = driver.view(main, items[i]);
            assertTrue(item.isShown());
            driver.click(item);
            assertEquals(screens[i].getName(), driver.nextStarted().getComponent().getClassName());
        }
    }
}
