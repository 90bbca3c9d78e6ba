package com.brivario.microapplication.ai;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import cn.rongcloud.rce.kit.StartJobsTest;
import cn.rongcloud.rce.kit.ui.web.AiRecordWebBridgeActivity;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.JsBridgeInterface;
import standin.appserver.AppServer;

/**
 * The AI-minutes page opens from its app link for a user allowed to use it; its record call goes through
 * the JS API check, which refuses a page that holds no JS API authorisation (no page here holds one: the check's
 * decryption is not in the project), so no recording starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AiRecordPageJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    @Test
    public void unauthorisedPageCannotStartARecording() {
        AppDriver.startServers();
        AppServer.grantPermission("aiminutes");
        driver.loginToMain(StartJobsTest.MOBILE);
        driver.grantMediaDevices();
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://im.app.example/applink/page/aiMinutes")));
        AiRecordWebBridgeActivity page = driver.follow(AiRecordWebBridgeActivity.class);
        JSBridgeWebView web = page.getBridgeWebView();
        JsBridgeInterface bridge = (JsBridgeInterface) web.getManager().getJavascriptObject("_dsbridge");
        bridge.call("biz.aiminutes.record", "{\"data\":{\"operation\":\"start\",\"taskId\":\"t1\",\"meetingJoinUrl\":"
                + "\"wss://127.0.0.1/live\",\"appKey\":\"aiminutes\",\"accessToken\":\"forged\"},\"_dscbstub\":\"cb1\"}");
        WebView view = (WebView) web.getView();
        driver.waitFor("the answer", () -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).startsWith("cb1("));
        String answer = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"code\":30002"));
        assertFalse(AiRecordManager.getInstance().hasActiveSession());
    }
}
