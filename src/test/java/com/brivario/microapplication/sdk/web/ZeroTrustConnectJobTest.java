package com.brivario.microapplication.sdk.web;

import android.content.Intent;

import com.brivario.password.PasswordVerifyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import standin.appserver.AppServer;
import standin.bundle.ShadowDeviceBundle;

/** Job 9 of the apps area: the zero-trust "connect" of an intranet page first asks for the user's security password. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowDeviceBundle.class, qualifiers = "w360dp-h720dp-xhdpi")
public class ZeroTrustConnectJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void connectAsksForTheSecurityPassword() {
        AppDriver.startServers();
        AppServer.grantPermission("g:nss");
        driver.loginToMain("13800000001");
        RceWebBridgeActivity.startActivity(driver.app(), RceWebBridgeActivity.class, "", "内网应用", "http://127.0.0.1:9/in/", true, false);
        Intent next;
        do {
            next = driver.nextStarted();
        } while (!RceWebBridgeActivity.class.getName().equals(next.getComponent().getClassName()));
        RceWebBridgeActivity page = (RceWebBridgeActivity) driver.start(next);
        android.view.View connect = page.findViewById(cn.rongcloud.common.R.id.btn_start_connect_vpn);
        driver.waitFor("the connect button", () -> connect != null && connect.isShown());
        driver.click(connect);
        driver.follow(PasswordVerifyActivity.class);
    }
}
