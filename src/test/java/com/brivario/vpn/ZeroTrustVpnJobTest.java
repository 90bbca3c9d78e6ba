/*
 * Grants g:nss on the app server, logs in and reroutes the VPN SDK's HTTP client, so that hosts
 * ending in vpn.example go over http to the local AppServer. VPN consent is granted in advance.
 * Clicking the drawer's trust switch leads through the password screen and a dialog whose cancel
 * button the test presses. The test then skips started services until SaseVpnService is next, runs
 * it, and waits for the Connected state. A second click on the switch must bring the state to
 * Stopped. ShadowVpnBuilder is installed as a shadow for the whole run.
 */
package com.brivario.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;

import com.elnerel.sase.core.service.SaseVpnService;
import com.elnerel.sase.http.CoroutineHttp;
import com.brivario.password.PasswordVerifyActivity;
import com.brivario.teamslib.vpn.yunshu.YunShuVpnUtils;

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
import com.elnerel.sase.data.SaseStateEnum;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import standin.appserver.AppServer;
import standin.vpn.ShadowVpnBuilder;

/**
 * With the zero-trust permission, the drawer's switch asks for the safety password, then logs in
 * to the VPN controller with the app server's ticket and brings the tunnel up; switching it off takes it down.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = ShadowVpnBuilder.class)
public class ZeroTrustVpnJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        // The permission is granted in setUp, before the test logs in.
        AppServer.grantPermission("g:nss");
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void theSwitchConnectsAndDisconnectsTheTunnel() {
        Activity main = driver.loginToMain("13800000001");
        // the VPN controller's host resolves to the stand-in
        HttpUrl standIn = HttpUrl.get(AppServer.start());
        // An interceptor on the SDK's replacement OkHttp client rewrites each request URL before
        // it is sent; requests to other hosts pass through with their URL unchanged.
        CoroutineHttp.Companion.getInstance().setHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            if (url.host().endsWith("vpn.example")) {
                // Scheme, host and port are replaced, while path and query are kept, so each
                // controller call reaches the same route on the local server.
                url = url.newBuilder().scheme("http").host(standIn.host()).port(standIn.port()).build();
            }
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build());
        // These permissions are granted before the switch is clicked, so the connect flow is not
        // stopped to ask for them.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowVpnService.setPrepareResult(null); // the user gave the app VPN consent on this device
        driver.openDrawer(main);
        // The switch sits inside the trust row, so it is found by its own id within that row.
        CompoundButton trust = driver.view(main, R.id.view_switch_trust).findViewById(R.id.switch_button);
        driver.click(trust);
        Activity verify = driver.follow(PasswordVerifyActivity.class);
        // No submit button is clicked; typing the six digits is enough for the screen to close.
        driver.type(driver.view(verify, R.id.passwordInput), "123456");
        driver.waitFor("the password screen to close", verify::isFinishing);
        // no fingerprint for now: the password alone
        driver.waitFor("the fingerprint offer", () -> driver.dialog() != null);
        // Cancel is pressed on the dialog, and the flow then goes on to start the tunnel service.
        driver.click(driver.dialogView(R.id.popup_dialog_button_cancel));
        driver.waitFor("the tunnel service", () -> {
            // Peeking looks at the next started service without removing it from the queue.
            Intent next = shadowOf(driver.app()).peekNextStartedService();
            if (next != null && !SaseVpnService.class.getName().equals(next.getComponent().getClassName())) {
                // A different service at the head is removed so the next poll sees the one after
                // it; SaseVpnService itself stays queued for followService.
                shadowOf(driver.app()).getNextStartedService();
            }
            return next != null && SaseVpnService.class.getName().equals(next.getComponent().getClassName());
        });
        // Runs the queued SaseVpnService, whose state the next wait checks.
        driver.followService(SaseVpnService.class);
        driver.waitFor("the tunnel", () -> YunShuVpnUtils.getInstance().getCurrentState() == SaseStateEnum.Connected);
        // The switch must still be checked once the tunnel is connected.
        assertTrue(trust.isChecked());

        // A second click on the checked switch is expected to take the state to Stopped.
        driver.click(trust);
        driver.waitFor("the tunnel to stop", () -> YunShuVpnUtils.getInstance().getCurrentState() == SaseStateEnum.Stopped);
    }
}
