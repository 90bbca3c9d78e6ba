/*
 * Runs the whole zero-trust cycle: opening an intranet page and pressing connect leads to the
 * security password, then the zero-trust SDK logs in and its VPN service brings the tunnel up, and
 * the page shows; logging out of the app then logs the SDK user out and stops the tunnel. The
 * SDK's HTTP client is replaced so its controller calls reach the local AppServer, VPN consent is
 * preset, and the test follows each screen, dialog and service the app starts, in the order the
 * app starts them, under a paused looper.
 */
package com.brivario.microapplication.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brivario.password.PasswordVerifyActivity;
import com.brivario.teamslib.vpn.yunshu.YunShuVpnUtils;
import com.elnerel.sase.SaseManager;
import com.elnerel.sase.core.service.SaseVpnService;
import com.elnerel.sase.data.SaseStateEnum;
import com.elnerel.sase.http.CoroutineHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowVpnService;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.login.LoginActivityMsgCode;
import cn.rongcloud.rce.kit.ui.me.SettingActivity;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import standin.appserver.AppServer;
import standin.vpn.ShadowVpnBuilder;

/**
 * An intranet page's zero-trust "connect" asks for the security password, then the
 * app logs in to the zero-trust SDK with the app server's ticket and brings the tunnel up, and the page loads; logging
 * out of the app logs the SDK out and takes the tunnel down.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = ShadowVpnBuilder.class, qualifiers = "w360dp-h720dp-xhdpi")
public class ZeroTrustConnectJobTest {

    private final AppDriver driver = new AppDriver();

    /**
     * Servers start and the g:nss permission is granted before each test; driver.app() creates the
     * application up front.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        AppServer.grantPermission("g:nss");
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void pageConnectsTheTunnelAndLogoutTakesItDown() {
        Activity main = driver.loginToMain("13800000001");
        // the VPN controller's host resolves to the stand-in
        HttpUrl standIn = HttpUrl.get(AppServer.start());
        CoroutineHttp.Companion.getInstance().setHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            if (url.host().endsWith("vpn.example")) {
                url = url.newBuilder().scheme("http").host(standIn.host()).port(standIn.port()).build();
            }
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build());
        shadowOf(driver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null prepare result makes VpnService.prepare() report that consent was already given,
        // so no consent screen is started.
        ShadowVpnService.setPrepareResult(null);

        RceWebBridgeActivity.startActivity(driver.app(), RceWebBridgeActivity.class, "", "内网应用", "http://127.0.0.1:9/in/", true, false);
        Activity page = driver.follow(RceWebBridgeActivity.class);
        View connect = page.findViewById(cn.rongcloud.common.R.id.btn_start_connect_vpn);
        // The view is looked up once, so the lambda guards against null before checking that it is
        // shown.
        driver.waitFor("the connect button", () -> connect != null && connect.isShown());
        driver.click(connect);
        Activity verify = driver.follow(PasswordVerifyActivity.class);
        // Typing the six digits is all it takes; the password screen then finishes by itself.
        driver.type(driver.view(verify, R.id.passwordInput), "123456");
        driver.waitFor("the password screen to close", verify::isFinishing);
        driver.waitFor("the fingerprint offer", () -> driver.dialog() != null);
        // Declining the fingerprint offer lets the connect flow go on.
        driver.click(driver.dialogView(R.id.popup_dialog_button_cancel));
        // Peeks at the head of the started-service queue: another service is removed so a later
        // poll sees the next one, while the VPN service is left in place for followService to
        // take.
        driver.waitFor("the tunnel service", () -> {
            Intent next = shadowOf(driver.app()).peekNextStartedService();
            if (next != null && !SaseVpnService.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(driver.app()).getNextStartedService();
            }
            return next != null && SaseVpnService.class.getName().equals(next.getComponent().getClassName());
        });
        driver.followService(SaseVpnService.class);
        driver.waitFor("the tunnel", () -> YunShuVpnUtils.getInstance().getCurrentState() == SaseStateEnum.Connected);
        // Exactly one user is logged in to the SDK once the tunnel is up.
        assertEquals(1, SaseManager.getLoginUsers().size());
        View noTunnel = page.findViewById(R.id.layout_no_vpn_trust);
        // The no-tunnel layout disappearing is what shows the page now goes through the tunnel.
        driver.waitFor("the page through the tunnel", () -> noTunnel.getVisibility() == View.GONE);

        // Logout goes through the drawer, the settings screen and the exit confirmation, ending on
        // the login screen.
        page.finish();
        driver.openDrawer(main);
        driver.clickText(main, "设置");
        Activity settings = driver.follow(SettingActivity.class);
        driver.click(driver.view(settings, R.id.tv_exit));
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        driver.follow(LoginActivityMsgCode.class);
        driver.waitFor("the tunnel to stop", () -> YunShuVpnUtils.getInstance().getCurrentState() == SaseStateEnum.Stopped);
        // No SDK user is left logged in after the app logs out.
        assertTrue(SaseManager.getLoginUsers().isEmpty());
    }
}
