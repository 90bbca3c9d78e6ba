/*
 * Logs in to the main screen, then feeds a calendar app link as a VIEW intent and follows the
 * chain of activities it asks for until one carries initialTabIndex. A second, immediate start of
 * the same link must stop at the deep-link entry activity, which then starts nothing further.
 */
package cn.rongcloud.rce.kit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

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

/** An app link to the calendar page opens the main screen on its calendar tab; the same link
 * again at once is ignored. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppLinkJobTest {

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
    public void appLinkToTheCalendarOpensMainOnItsTab() {
        driver.loginToMain(StartJobsTest.MOBILE);
        Uri link = Uri.parse("https://im.app.example/applink/page/calendar");
        driver.start(new Intent(Intent.ACTION_VIEW, link));
        Intent main = null;
        // Allows up to three hops: each started intent that is not MainActivity is itself started,
        // so an entry activity can forward to the next one. The loop stops early once the intent
        // carries initialTabIndex. If three hops pass without it, main lacks the extra and the
        // assertion reads the default -1.
        for (int i = 0; i < 3 && (main == null || !main.hasExtra("initialTabIndex")); i++) {
            main = driver.nextStarted();
            if (main != null && !main.getComponent().getClassName().equals(MainActivity.class.getName())) {
                driver.start(main);
            }
        }
        assertEquals(2, main.getIntExtra("initialTabIndex", -1));
        // The same link again within 3 s is taken for a repeat: its entry opens nothing.
        driver.start(new Intent(Intent.ACTION_VIEW, link));
        Intent again = driver.nextStarted();
        assertEquals(TeamsDeepLinkEntryActivity.class.getName(), again.getComponent().getClassName());
        driver.start(again);
        assertNull(driver.nextStarted());
    }
}
