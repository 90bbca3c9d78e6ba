/*
 * Checks that a page opened with auto_auth=1 in its URL is loaded again with an app_secret query
 * parameter holding a ticket the AppServer issued. The test signs in, opens the page through the
 * bridge activity's static starter, finds that activity's intent among those the app started,
 * starts it, then polls the web view's last loaded URL and asks the server whose ticket it is.
 */
package com.brivario.microapplication.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import standin.appserver.AppServer;

/** A workspace page that signs the user on gets a one-time ticket the server issued to them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SsoPageJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void signOnPageLoadsWithTheUsersTicket() {
        AppDriver.startServers();
        // The ticket is issued to whoever is signed in, so the login must come before the page
        // opens for the assertion on the account id to hold.
        driver.loginToMain("13800000001");
        String url = "http://127.0.0.1:9/approval/index.html?auto_auth=1";
        RceWebBridgeActivity.startActivity(driver.app(), RceWebBridgeActivity.class, "", "审批", url, false, true);
        Intent next;
        // Other screens can be started around the page, so intents are taken off the queue in
        // order and dropped until one names the bridge activity; a null intent here would throw at
        // getComponent().
        do {
            next = driver.nextStarted();
        } while (!RceWebBridgeActivity.class.getName().equals(next.getComponent().getClassName()));
        RceWebBridgeActivity page = (RceWebBridgeActivity) driver.start(next);
        WebView view = (WebView) page.rceWebFragment.getPopWebView().getView();
        // The original URL already has a query (?auto_auth=1), so the ticket is expected to follow
        // as "&app_secret=...".
        driver.waitFor("the signed-on page", () -> String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith(url + "&app_secret="));
        String ticket = Uri.parse(shadowOf(view).getLastLoadedUrl()).getQueryParameter("app_secret");
        assertEquals("MDEP0001", AppServer.ticketUser(ticket));
    }
}
