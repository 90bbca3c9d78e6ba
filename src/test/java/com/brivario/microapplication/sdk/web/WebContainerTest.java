package com.brivario.microapplication.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import standin.bundle.ShadowDeviceBundle;

/** Micro-app pages in the web container (jobs 1, 2, 4 of the apps area). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowDeviceBundle.class)
public class WebContainerTest {

    private final AppDriver driver = new AppDriver();
    private RceWebBridgeActivity page;

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    /** Opens the page from a started app (the launcher sets the app's state) the way the app's routes do. */
    private WebView open(String url) {
        AppDriver.startServers();
        driver.launch();
        RceWebBridgeActivity.startActivity(driver.app(), RceWebBridgeActivity.class, "", "微应用", url, false, true);
        Intent next;
        do {
            next = driver.nextStarted();
        } while (!RceWebBridgeActivity.class.getName().equals(next.getComponent().getClassName()));
        page = (RceWebBridgeActivity) driver.start(next);
        WebView view = (WebView) page.rceWebFragment.getPopWebView().getView();
        driver.waitFor("the page to load", () -> url.equals(shadowOf(view).getLastLoadedUrl()));
        return view;
    }

    @Test
    public void pageOpensInTheContainer() {
        open("http://127.0.0.1:9/app/index.html");
        assertTrue(driver.texts(page).contains("微应用"));
    }
}
