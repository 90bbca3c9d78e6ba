package cn.rongcloud.rce.kit.pendants;

import android.app.Activity;
import android.view.View;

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

/** Issue 13, job 31: the drawer's pendants entry, shown as the server says, opens my medals and accessories. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PendantsJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @Test
    public void drawerEntryOpensMyMedals() {
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        View entry = driver.view(main, R.id.item_pendants);
        driver.waitFor("the pendants entry", () -> entry.getVisibility() == View.VISIBLE);
        driver.click(entry);
        Activity pendants = driver.follow(MyPortraitPendantsActivity.class);
        driver.waitFor("the seed's medal", () -> driver.texts(pendants).contains("年度之星"));
    }
}
