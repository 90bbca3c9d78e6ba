package cn.rongcloud.pendant;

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
import cn.rongcloud.rce.kit.pendants.MyPortraitPendantsActivity;

/** Job 17: on my pendants page (from the drawer), the user picks an avatar accessory and wears it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WearPendantJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void wearAccessory() {
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.waitFor("the pendants entry", () -> driver.view(main, R.id.item_pendants).isShown());
        driver.click(driver.view(main, R.id.item_pendants));
        Activity pendants = driver.follow(MyPortraitPendantsActivity.class);
        driver.waitFor("the seed's medal", () -> driver.texts(pendants).contains("年度之星"));
        pause();
        driver.clickText(pendants, "新年头饰");
        pause();
        driver.clickText(pendants, pendants.getString(R.string.rce_immedidate_wear));
        driver.click(driver.dialog().findViewById(R.id.popup_dialog_button_ok));
        driver.waitFor("the accessory worn", () -> "佩戴成功".equals(driver.lastToast()));
    }

    private void pause() {
        for (int i = 0; i < 40; i++) {
            driver.idle(); // a user's pause: a second tap on one view within 800 ms is dropped
        }
    }
}
