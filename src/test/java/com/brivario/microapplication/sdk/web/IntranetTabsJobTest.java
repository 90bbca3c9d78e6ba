package com.brivario.microapplication.sdk.web;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.StartJobsTest;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import standin.appserver.AppServer;

/**
 * The in-app browser, the main screen's intranet tabs: T5T opens the weekly reports in the web container
 * (WeeklyActivity, an older weekly page, is started by nothing); the cloud-doc tab loads the doc service's entry page
 * its password-free login names, and the to-do tab the approval centre's to-do page of the company's entries.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class IntranetTabsJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    private String loaded(RceWebBridgeActivity page) {
        return String.valueOf(shadowOf((WebView) page.rceWebFragment.getPopWebView().getView()).getLastLoadedUrl());
    }

    @Test
    public void intranetTabsLoadTheirPages() {
        AppDriver.startServers();
        AppServer.grantPermission("t5t");
        AppServer.grantPermission("doc");
        AppServer.grantPermission("approval");
        Activity main = driver.loginToMain(StartJobsTest.MOBILE);
        // the intranet pages sit behind the tunnel: the device's tunnel is up
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(vpn).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        driver.click(driver.view(main, R.id.tiiv_t5t));
        RceWebBridgeActivity page = driver.follow(RceWebBridgeActivity.class);
        // the weekly reports' bar shows neither the more button nor the close button
        assertEquals(0, shown(driver.view(page, R.id.lly_actionbar_btns_right_container)));
        assertEquals(0, shown(driver.view(page, R.id.lly_actionbar_btns_left_container)));
        String weekly = ServerAddressManager.getInstance().getServerAddress().getSkServer().replace("/api", "")
                + "/explore/weekly";
        driver.waitFor("the weekly reports", () -> loaded(page).startsWith(weekly));
        page.finish();

        driver.click(driver.view(main, R.id.tiiv_doc));
        RceWebBridgeActivity docs = driver.follow(RceWebBridgeActivity.class);
        String server = AppDriver.startServers();
        driver.waitFor("the doc service's entry", () -> loaded(docs).startsWith(server + "/sso/login?ticket="));
        assertNotNull(AppServer.ticketUser(Uri.parse(loaded(docs)).getQueryParameter("ticket")));
        docs.finish();

        driver.click(driver.view(main, R.id.tiiv_todo));
        RceWebBridgeActivity todo = driver.follow(RceWebBridgeActivity.class);
        driver.waitFor("the to-do approvals", () -> loaded(todo).startsWith(server + "/hub?status=toDealt"));
    }

    private static int shown(ViewGroup bar) {
        int shown = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown++;
            }
        }
        return shown;
    }
}
