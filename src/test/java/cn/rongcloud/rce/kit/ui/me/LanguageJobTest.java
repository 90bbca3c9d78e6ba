package cn.rongcloud.rce.kit.ui.me;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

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
import cn.rongcloud.rce.kit.ui.MainActivity;

/**
 * English chosen in the language screen restarts the app, whose drawer and settings
 * then read in English; 简体中文 chosen there restarts it in Chinese again.
 */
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

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void switchToEnglishAndBack() {
        Activity settings = openSettings(driver.loginToMain("13800000001"), "设置", "收藏", "关于");
        assertShows(settings, "网络诊断", "退出登录");
        settings = openSettings(restartIn(settings, "English"), "Settings", "Favorites", "About");
        assertShows(settings, "Network diagnostics", "Log out");
        settings = openSettings(restartIn(settings, "简体中文"), "设置", "收藏", "关于");
        assertShows(settings, "网络诊断", "退出登录");
    }

    /** Opens the drawer, whose rows show the given words, and taps the first (its settings row). */
    private Activity openSettings(Activity main, String... drawerRows) {
        driver.openDrawer(main);
        assertShows(main, drawerRows);
        driver.clickText(main, drawerRows[0]);
        return driver.follow(SettingActivity.class);
    }

    /** Chooses the language in the settings' language screen and follows the app's restart to its main screen. */
    @SuppressWarnings("removal")
    private Activity restartIn(Activity settings, String language) {
        driver.click(driver.view(settings, R.id.liv_setting_multi_language));
        Activity languages = driver.follow(SettingMultiLanguageActivity.class);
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
            driver.clickText(languages, language);
        } catch (SecurityException expected) {
            // the process would end here
        } finally {
            System.setSecurityManager(null);
        }
        Intent restart = driver.nextStarted();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        driver.close();
        driver.start(restart);
        return driver.follow(MainActivity.class);
    }

    private void assertShows(Activity activity, String... words) {
        List<String> texts = driver.texts(activity);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(words)));
    }
}
