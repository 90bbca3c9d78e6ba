package cn.rongcloud.rce.kit;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.appserver.AppServer;

/**
 * The start command (README "Start"): starts the stand-in servers, points the app at them and runs it from its
 * manifest under Robolectric: the application, the launcher, the login screen, where it logs in as the seed's
 * user with the code the servers "sent", and the main screen with its drawer. After each screen it prints the
 * screen's texts and writes target/screens/NN-name.png. Not a test: surefire runs it only when asked, with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    /** The seed's user (stubs/resources/standin/appserver/seed.json, staff MDEP0001). */
    private static final String MOBILE = "13800000001";

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    @Test
    public void start() {
        System.out.println("stand-in servers at " + AppDriver.startServers());
        driver.app();

        Activity splash = driver.launch();
        driver.show(splash, "01-splash");
        Dialog privacy = driver.dialog();
        if (privacy != null && privacy.findViewById(R.id.popup_dialog_btn_yes) != null) {
            driver.click(privacy.findViewById(R.id.popup_dialog_btn_yes));
        }

        Activity login = driver.follow();
        driver.show(login, "02-login");
        driver.type(driver.view(login, R.id.et_login_mobile), MOBILE);
        driver.click(driver.view(login, R.id.btn_login_get_code));
        driver.waitFor("the login code", () -> AppServer.lastCode(MOBILE) != null);
        EditText code = driver.view(login, R.id.et_login_msg_code);
        driver.type(code, AppServer.lastCode(MOBILE));
        CheckBox agreement = driver.view(login, R.id.cb_agreement);
        agreement.setChecked(true);
        driver.show(login, "03-login-filled");
        driver.click(driver.view(login, R.id.btn_login));

        Activity main = driver.follow();
        driver.waitFor("the main screen to settle", () -> !main.isFinishing());
        for (int i = 0; i < 40; i++) {
            driver.idle();
        }
        driver.show(main, "04-main");
        // The avatar title bar takes taps on the bar it inflated, its only child.
        driver.click(((ViewGroup) driver.view(main, R.id.main_title_bar)).getChildAt(0));
        driver.drawFrames(main);
        driver.show(main, "05-drawer");
    }
}
