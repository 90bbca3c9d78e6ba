/*
 * After login, opens the main screen's drawer by clicking the first child of the title bar, checks
 * the header's button labels, then clicks four drawer entries by their text and checks each
 * started activity. The two arrays are paired by index, so an entry and its screen must stay at
 * the same position in both.
 */
package cn.rongcloud.rce.kit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

/** The main screen's drawer: its entries open their screens. */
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
        assertTrue(driver.texts(main).contains("我")); // the avatar bar's word (its art is a placeholder)
        // The drawer is opened through the title bar's first child rather than by an id, so
        // reordering that bar's children breaks this step. drawFrames then lays out the drawer so
        // its texts can be read.
        driver.click(((ViewGroup) driver.view(main, R.id.main_title_bar)).getChildAt(0));
        driver.drawFrames(main);
        // the header's icon buttons read their words
        assertTrue(driver.texts(main).containsAll(java.util.Arrays.asList("二维码", "多端登录管理", "复制")));
        String[] items = {"关于", "收藏", "头像挂件", "个人名片"};
        Class<?>[] screens = {AboutActivity.class, FavoritesListActivity.class, MyPortraitPendantsActivity.class,
                RouteUtils.getRouteToActivity(RouteUtils.RongActivityType.UserDetailActivity)};
        for (int i = 0; i < items.length; i++) {
            driver.clickText(main, items[i]);
            assertEquals(screens[i].getName(), driver.nextStarted().getComponent().getClassName());
        }
    }
}
