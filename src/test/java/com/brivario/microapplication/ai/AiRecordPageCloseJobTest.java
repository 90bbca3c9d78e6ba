/*
 * Logs in with the aiminutes permission and opens the AI-minutes applink page. The test takes the
 * page's JS bridge object, calls browser.base.closePage on it as the page's script would, and
 * waits for the activity to finish. Servers are started inside the test, and tearDown stops
 * AppServer after closing the driver.
 */
package com.brivario.microapplication.ai;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.StartJobsTest;
import cn.rongcloud.rce.kit.ui.web.AiRecordWebBridgeActivity;
import com.brivario.microapplication.sdk.web.jsbridge.service.JsBridgeInterface;
import standin.appserver.AppServer;

/** With no recording running, the AI-minutes page's close call closes the page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AiRecordPageCloseJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    @Test
    public void pageCloseCallClosesThePage() {
        AppDriver.startServers();
        AppServer.grantPermission("aiminutes");
        driver.loginToMain(StartJobsTest.MOBILE);
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://im.app.example/applink/page/aiMinutes")));
        AiRecordWebBridgeActivity page = driver.follow(AiRecordWebBridgeActivity.class);
        // The object registered as _dsbridge is the Java side of the bridge, so calling it
        // directly runs the close handler without any JavaScript.
        JsBridgeInterface bridge = (JsBridgeInterface) page.getBridgeWebView().getManager().getJavascriptObject("_dsbridge");
        // The argument is the JSON a script would send, with empty data and the callback stub id
        // cb1.
        bridge.call("browser.base.closePage", "{\"data\":{},\"_dscbstub\":\"cb1\"}");
        driver.waitFor("the page to close", page::isFinishing);
    }
}
