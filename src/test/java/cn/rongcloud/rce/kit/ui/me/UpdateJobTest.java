/*
 * Has the server publish a newer, forced app version before login, then checks that the main
 * screen shows a blocking upgrade dialog naming that version, which the back key cannot dismiss.
 */
package cn.rongcloud.rce.kit.ui.me;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import standin.appserver.AppServer;

/** The server names a newer, forced version; the main screen blocks with the upgrade dialog. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class UpdateJobTest {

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
    public void forcedUpdateBlocksTheMainScreen() {
        // Publishing happens before login, so the app already sees the new version by the time the
        // main screen is up.
        AppServer.publishAppVersion("9.0.0", 2112302299L, 1);
        Activity main = driver.loginToMain("13800000001");
        driver.waitFor("the upgrade dialog", () -> driver.dialog() != null);
        assertTrue(String.join(" ", driver.texts(main)).contains("9.0.0"));
        // Back goes to the dialog itself; after idling the dialog must still be there, so a forced
        // upgrade cannot be waved away.
        driver.dialog().onBackPressed();
        driver.idle();
        assertNotNull(driver.dialog());
    }
}
