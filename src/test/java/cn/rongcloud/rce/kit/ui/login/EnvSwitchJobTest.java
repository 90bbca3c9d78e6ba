/*
 * Runs the app as a debuggable build through DebuggableApp, which @Config sets as the application.
 * It then checks that the login screen shows tv_env and that tapping it lists four environments.
 */
package cn.rongcloud.rce.kit.ui.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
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
import cn.rongcloud.rce.kit.RceApp;

/** On a debuggable build the login screen offers the environment switch, which lists the environments. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi", application = EnvSwitchJobTest.DebuggableApp.class)
public class EnvSwitchJobTest {

    /** The app as a debuggable build installs it. */
    public static class DebuggableApp extends RceApp {
        /**
         * Sets FLAG_DEBUGGABLE before super.onCreate, so the app's own startup already sees a
         * debuggable build.
         */
        @Override
        public void onCreate() {
            getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            super.onCreate();
        }
    }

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
    public void debuggableBuildOffersTheEnvironments() {
        Activity login = driver.launchPastPrivacy();
        View env = driver.view(login, R.id.tv_env);
        // isShown requires the view and all its ancestors to be visible, not only the view itself.
        assertTrue(env.isShown());
        driver.click(env);
        // The texts are printed on failure; all four labels must be among them, in any order.
        assertTrue(driver.texts(login).toString(), driver.texts(login).containsAll(
                java.util.Arrays.asList("测试环境(sit)", "正式环境(prod)", "开发环境(dev)", "UAT环境(uat)")));
    }
}
