/*
 * Logs in, waits for the IM connection, then has ImServer report a sign-in elsewhere for the user.
 * The app must land on LoginActivityMsgCode, show the other-device logout text, and leave no
 * activity beneath it.
 */
package cn.rongcloud.rce.kit.ui.login;

import static org.junit.Assert.assertNull;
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
import cn.rongcloud.rce.kit.StartJobsTest;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import standin.im.ImServer;

/** A forced logout: signed in on another phone, the app goes back to login and says why. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class KickedOffJobTest {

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
    public void signInOnAnotherPhoneLogsOutWithTheReason() {
        driver.loginToMain(StartJobsTest.MOBILE);
        // The sign-in elsewhere is sent only once the IM client is CONNECTED, so the session it
        // ends is live.
        driver.waitFor("the IM connection", () -> RongIM.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        // The sign-in elsewhere must report success.
        assertTrue(ImServer.signInElsewhere(StartJobsTest.USER));
        Activity login = driver.follow(LoginActivityMsgCode.class);
        assertTrue(driver.texts(login).contains(login.getString(R.string.qf_txt_logout_on_other_device)));
        // driver.back returns null here, meaning no activity stays under the login screen.
        assertNull("nothing stays under the login screen", driver.back());
    }
}
