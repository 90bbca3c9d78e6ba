package cn.rongcloud.rce.kit.ui.me;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.security.Permission;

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
import cn.rongcloud.common.bean.LocaleLanguage;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.rce.kit.ui.MainActivity;

/** Issue 13, job 24: switching to English restarts the app, which then shows English texts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class LanguageJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @Test
    @SuppressWarnings("removal")
    public void switchToEnglishRestartsInEnglish() {
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.item_settings));
        driver.click(driver.view(driver.follow(SettingActivity.class), R.id.liv_setting_multi_language));
        ListView list = driver.view(driver.follow(SettingMultiLanguageActivity.class), R.id.rc_list_language);
        int english = 0;
        while (!LanguageUtil.LANGUAGE_TAG_EN.equals(((LocaleLanguage) list.getItemAtPosition(english)).keyName)) {
            english++;
        }
        // The app ends its process after asking for the restart; here the exit is refused instead.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            list.performItemClick(list, english, english);
            driver.idle();
        } catch (SecurityException expected) {
            // the process would end here
        } finally {
            System.setSecurityManager(null);
        }
        Intent restart = driver.nextStarted();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(LanguageUtil.getInstance().getLocale().getLanguage().equals("en"));
        driver.close();
        driver.start(restart);
        Activity again = driver.follow(MainActivity.class);
        assertTrue(driver.texts(again).toString(), driver.texts(again).contains("Messages"));
    }
}
