package cn.rongcloud.rce.kit;

import static org.junit.Assert.assertEquals;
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
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.utils.RouteUtils;
import standin.appserver.AppServer;

/** Issue 6: the start, login, main screen and the other-device jobs, from the launcher against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartJobsTest {

    static final String MOBILE = "13800000001";
    static final String USER = "u1";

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
        assertEquals(base + "/api", TaskManager.getInstance().getEabConfig().getAppServer());
        assertEquals(LoginActivityMsgCode.class,
                RouteUtils.getRouteToActivity(RouteUtils.RongActivityType.LoginActivity));
    }

    @Test
    public void launchWithoutSessionOpensLoginAndWithOneOpensMain() {
        Activity main = driver.loginToMain(MOBILE);
        assertTrue(main instanceof MainActivity);
        driver.close();
        driver.launch();
        assertTrue(driver.follow() instanceof MainActivity);
    }

    @Test
    public void smsLoginShowsTheUsersMainScreen() {
        Activity main = driver.loginToMain(MOBILE);
        assertTrue(main instanceof MainActivity);
        driver.waitFor("the user's name", () -> driver.texts(main).contains("张伟"));
    }

    @Test
    public void emailLoginReachesMain() {
        Activity login = driver.launchPastPrivacy();
        driver.click(driver.view(login, R.id.tv_login_way));
        String email = "zhang.wei@corp.example";
        driver.type(driver.view(login, R.id.et_login_mobile), email);
        driver.click(driver.view(login, R.id.btn_login_get_code));
        driver.waitFor("the mail code", () -> AppServer.lastCode(email) != null);
        driver.type(driver.view(login, R.id.et_login_msg_code), AppServer.lastCode(email));
        ((android.widget.CheckBox) driver.view(login, R.id.cb_agreement)).setChecked(true);
        driver.click(driver.view(login, R.id.btn_login));
        assertTrue(driver.follow() instanceof MainActivity);
    }

    @Test
    public void wrongCodeIsRefusedAndEmptyNumberCaught() {
        Activity login = driver.launchPastPrivacy();
        driver.click(driver.view(login, R.id.btn_login_get_code));
        assertEquals(login.getString(R.string.rce_enter_mobile_hint), driver.lastToast());
        driver.submitMobileLogin(login, MOBILE, "000000");
        driver.waitFor("the refusal", () -> "手机验证码错误，请重新输入".equals(driver.lastToast()));
        assertNull(driver.nextStarted());
    }

    @Test
    public void areaCodePickerFillsTheLoginScreen() {
        Activity login = driver.launchPastPrivacy();
        driver.click(driver.view(login, R.id.tv_user_mobile_area_code));
        Activity picker = driver.follow(SearchMobileAreaCodeActivity.class);
        driver.waitFor("the country codes", () -> driver.texts(picker).contains("中国香港"));
    }

    @Test
    public void agreementOpensInTheBrowserScreen() {
        Activity login = driver.launchPastPrivacy();
        driver.clickSpan(driver.view(login, R.id.tv_login_user_agreement),
                login.getString(R.string.rce_login_user_agreement));
        Intent next = driver.nextStarted();
        assertEquals(RceWebBridgeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void environmentSwitchIsHiddenOnAReleaseBuild() {
        Activity login = driver.launchPastPrivacy();
        assertEquals(View.GONE, driver.view(login, R.id.tv_env).getVisibility());
    }

    @Test
    public void logoutFromSettingsReturnsToLogin() {
        driver.loginToMain(MOBILE);
        Activity settings = driver.start(new Intent(driver.app(), SettingActivity.class));
        driver.click(driver.view(settings, R.id.tv_exit));
        driver.click(driver.dialog().findViewById(R.id.popup_dialog_btn_yes));
        driver.follow(LoginActivityMsgCode.class);
    }

    @Test
    public void appLinkToTheCalendarOpensMainOnItsTab() {
        driver.loginToMain(MOBILE);
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://im.app.example/applink/page/calendar")));
        Intent main = null;
        for (int i = 0; i < 3 && (main == null || !main.hasExtra("initialTabIndex")); i++) {
            main = driver.nextStarted();
            if (main != null && !main.getComponent().getClassName().equals(MainActivity.class.getName())) {
                driver.start(main);
            }
        }
        assertEquals(2, main.getIntExtra("initialTabIndex", -1));
    }

    @Test
    public void desktopQrLoginIsConfirmed() {
        driver.loginToMain(MOBILE);
        String token = AppServer.desktopLoginCode(false);
        Activity confirm = driver.start(new Intent(driver.app(), LoginToComputerActivity.class)
                .putExtra("login_token", token));
        driver.waitFor("the IM connection", () -> io.rong.imkit.RongIM.getInstance().getCurrentConnectionStatus()
                == io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        driver.click(driver.view(confirm, R.id.qr_login_btn));
        driver.waitFor("the confirmation", () -> USER.equals(AppServer.desktopLoginConfirmedBy(token)));
    }

    @Test
    public void zeroTrustPcLoginIsVerified() {
        driver.loginToMain(MOBILE);
        String token = AppServer.desktopLoginCode(true);
        Activity verify = driver.start(new Intent(driver.app(), VpnVerifyTokenToComputerActivity.class)
                .putExtra("login_token", token));
        driver.click(driver.view(verify, R.id.btn_qr_connect));
        driver.waitFor("the verification", () -> USER.equals(AppServer.desktopLoginConfirmedBy(token)));
    }

    @Test
    public void otherDeviceIsLockedAndUnlocked() {
        driver.loginToMain(MOBILE);
        AppServer.signInDesktop(USER);
        Activity devices = driver.start(new Intent(driver.app(), MoreDevicesManagerActivity.class));
        driver.waitFor("the desktop's state", () -> driver.view(devices, R.id.switch_button_lock).isShown());
        driver.click(driver.view(devices, R.id.switch_button_lock));
        driver.waitFor("the lock", () -> AppServer.desktopLocked(USER));
        Activity locked = driver.start(new Intent(driver.app(), MultiClientActivity.class));
        driver.click(driver.view(locked, R.id.unlock));
        driver.waitFor("the unlock", () -> !AppServer.desktopLocked(USER));
        assertNotNull(locked);
    }
}
