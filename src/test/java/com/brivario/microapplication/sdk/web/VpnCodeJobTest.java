/*
 * Checks that an intranet page opened while no tunnel is up shows the user's VPN one-time code. It
 * signs in, opens the page, skips other started intents until the bridge activity's, then polls
 * the page's texts for the code resource's fixed text followed by six digits.
 */
package com.brivario.microapplication.sdk.web;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;

/** An intranet page without the tunnel shows the user's VPN one-time code. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class VpnCodeJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void noTunnelScreenShowsTheOneTimeCode() {
        AppDriver.startServers();
        driver.loginToMain("13800000001");
        RceWebBridgeActivity.startActivity(driver.app(), RceWebBridgeActivity.class, "", "内网应用", "http://127.0.0.1:9/in/", true, false);
        Intent next;
        do {
            next = driver.nextStarted();
        } while (!RceWebBridgeActivity.class.getName().equals(next.getComponent().getClassName()));
        RceWebBridgeActivity page = (RceWebBridgeActivity) driver.start(next);
        // Formatting the resource with an empty argument leaves only its fixed text, so this works
        // as a prefix only while the placeholder ends the string.
        String prefix = page.getString(cn.rongcloud.common.R.string.comm_web_vpn_code, "");
        // A text such as the prefix plus "482913" passes; the prefix plus five digits, or plus
        // letters, does not.
        driver.waitFor("the one-time code", () -> driver.texts(page).stream()
                .anyMatch(t -> t.startsWith(prefix) && t.substring(prefix.length()).matches("\\d{6}")));
    }
}
