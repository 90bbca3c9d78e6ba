/*
 * Runs the start-up, login and main-screen jobs through AppDriver from a launcher start. Each test
 * opens the login screen with launchPastPrivacy, acts on views by id, and reads the outcome from
 * toasts, started intents or view state. The base URL that startServers returns is kept, so tests
 * can compare it with the addresses the app was pointed at. MOBILE and USER are public so that
 * other test classes log in as the same user.
 */
package cn.rongcloud.rce.kit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.login.LoginActivityMsgCode;
import cn.rongcloud.rce.kit.ui.login.LoginToComputerActivity;
import cn.rongcloud.rce.kit.ui.login.MoreDevicesManagerActivity;
import cn.rongcloud.rce.kit.ui.login.MultiClientActivity;
import cn.rongcloud.rce.kit.ui.login.SearchMobileAreaCodeActivity;
import cn.rongcloud.rce.kit.ui.me.SettingActivity;
import cn.rongcloud.rce.kit.ui.vpn.VpnVerifyTokenToComputerActivity;
import cn.rongcloud.rce.kit.ui.login.utils.PrivacyUtils;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.utils.RouteUtils;
import standin.appserver.AppServer;

/** The start, login, main screen and the other-device jobs, from the launcher against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartJobsTest {

    /**
     * The seed user's phone number, used by the other job tests for their logins.
     */
    public static final String MOBILE = "13800000001";
    /**
     * The staff id of the user that MOBILE logs in as.
     */
    public static final String USER = "MDEP0001";

    private final AppDriver driver = new AppDriver();
    private String base;

    @Before
    public void setUp() {
        // One server per test JVM: service URLs the app keeps in static fields stay valid from test to test.
        base = AppDriver.startServers();
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void processStartRunsTheStartUpSteps() {
        assertTrue(driver.app() instanceof RceApp);
        // startServers points the app at base, so the app-server address read at process start
        // must be base followed by /api.
        assertEquals(base + "/api", TaskManager.getInstance().getEabConfig().getAppServer());
        // Login routing must resolve to the code-login screen.
        assertEquals(LoginActivityMsgCode.class,
                RouteUtils.getRouteToActivity(RouteUtils.RongActivityType.LoginActivity));
    }

    @Test
    public void wrongCodeIsRefusedAndEmptyNumberCaught() throws InterruptedException {
        Activity login = driver.launchPastPrivacy();
        Thread.sleep(900); // another test of this class may have pressed the button within 800 ms
        driver.click(driver.view(login, R.id.btn_login_get_code));
        // With the number field empty, the button only shows the enter-number hint as a toast.
        assertEquals(login.getString(R.string.rce_enter_mobile_hint), driver.lastToast());
        Thread.sleep(900); // the get-code button takes no second press within 800 ms
        // 000000 is not the code the server sent, so this login must be refused.
        driver.submitMobileLogin(login, MOBILE, "000000");
        driver.waitFor("the refusal", () -> login.getString(R.string.rce_verify_code_invalid).equals(driver.lastToast()));
        // No activity was started, so the user stays on the login screen.
        assertNull(driver.nextStarted());
    }

    @Test
    public void getCodeButtonReadsItsWordBeforeAndAfterTheCountDown() {
        Activity login = driver.launchPastPrivacy();
        TextView getCode = driver.view(login, R.id.btn_login_get_code);
        // The button's idle label, read again after the count-down ends.
        assertEquals("获取验证码", getCode.getText().toString());
        driver.type(driver.view(login, R.id.et_login_mobile), MOBILE);
        driver.click(getCode);
        // While counting down, the button is disabled and its label ends in s.
        driver.waitFor("the count-down", () -> !getCode.isEnabled() && getCode.getText().toString().endsWith("s"));
        // Advancing the paused main looper by 61 seconds runs the count-down's pending ticks; the
        // asserts below expect it to be over by then.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
    }

    @Test
    public void areaCodePickerFillsTheLoginScreen() {
        Activity login = driver.launchPastPrivacy();
        driver.click(driver.view(login, R.id.tv_user_mobile_area_code));
        // nextStarted only yields the intent that the login screen asked for, and start then
        // creates the picker from it.
        Intent request = driver.nextStarted();
        Activity picker = driver.start(request);
        // The list fills after the picker opens, so the test waits for the entry's text.
        driver.waitFor("the country codes", () -> driver.texts(picker).contains("中国香港"));
        driver.clickText(picker, "中国香港");
        assertTrue(picker.isFinishing());
        // Picking the entry finishes the picker and writes +852 into the login screen's area-code
        // field.
        assertEquals("+852", ((TextView) driver.view(login, R.id.tv_user_mobile_area_code)).getText().toString());
    }

    @Test
    public void agreementAndPrivacyPagesOpenFromLogin() {
        Activity login = driver.launchPastPrivacy();
        TextView links = driver.view(login, R.id.tv_login_user_agreement);
        // clickSpan presses the part of the link text that matches the privacy label.
        driver.clickSpan(links, login.getString(R.string.rce_login_private_agreement));
        android.webkit.WebView policy = webView(driver.follow(RceWebBridgeActivity.class).getWindow().getDecorView());
        // The page must load base followed by /privacy, so its address comes from the servers.
        driver.waitFor("the privacy policy page", () -> (base + "/privacy").equals(shadowOf(policy).getLastLoadedUrl()));
        driver.clickSpan(links, login.getString(R.string.rce_login_user_agreement));
        // The agreement link is checked by its intent only: the activity class and a web_url extra
        // equal to PrivacyUtils' agreement address.
        Intent page = driver.nextStarted();
        assertEquals(RceWebBridgeActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PrivacyUtils.getUserAgreementUrl(), page.getStringExtra("web_url"));
    }

    /**
     * Depth-first search of a view tree for its first WebView, returning null when the tree has
     * none. The loop condition tests instanceof on every pass, so a plain View never enters the
     * loop.
     */
    private static android.webkit.WebView webView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = webView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void environmentSwitchIsHiddenOnAReleaseBuild() {
        Activity login = driver.launchPastPrivacy();
        // The environment switch must be GONE in this build.
        assertEquals(View.GONE, driver.view(login, R.id.tv_env).getVisibility());
}

    @Test
    public void customSchemeWithoutParamsIsRefused() {
        Activity login = driver.launchPastPrivacy();
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("teams://open?action=app-singleChat")));
        // The refusal shows as a toast with the missing-parameter message.
        assertEquals(login.getString(R.string.rce_necessary_parameter_params_missing), driver.lastToast());
    }
}
