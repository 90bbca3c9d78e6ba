package com.brivario.microapplication.sdk.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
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
import standin.bundle.ShadowDeviceBundle;

/**
 * Job 34 (in-app browser), the weekly reports: the main screen's T5T tab opens them in the web container
 * (WeeklyActivity, an older weekly page, is started by nothing).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = ShadowDeviceBundle.class)
public class WeeklyJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void t5tTabOpensTheWeeklyReports() {
        AppDriver.startServers();
        AppServer.grantPermission("t5t");
        Activity main = driver.loginToMain(StartJobsTest.MOBILE);
        // the weekly reports sit on the intranet: the device's tunnel is up
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(vpn).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        driver.click(driver.view(main, R.id.tiiv_t5t));
        RceWebBridgeActivity page = driver.follow(RceWebBridgeActivity.class);
        WebView view = (WebView) page.rceWebFragment.getPopWebView().getView();
        String weekly = ServerAddressManager.getInstance().getServerAddress().getSkServer().replace("/api", "")
                + "/explore/weekly";
        driver.waitFor("the weekly reports", () -> String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith(weekly));
    }
}
