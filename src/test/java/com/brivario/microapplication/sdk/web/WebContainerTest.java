/*
 * Drives micro-app pages in the web container: open() starts the bridge activity on a URL and
 * stores it in the page field, and most tests then call native methods through the page's
 * _dsbridge object and read back the callback script the bridge evaluates in the WebView. The page
 * field is the shared state: bridge(), callFromPage() and the view lookups read it, so open(), or
 * another assignment to page, must come first. Answers are checked as JSON text, where code 0
 * means success, -1 a failure in native code and 30002 a refused privileged call.
 */
package com.brivario.microapplication.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import com.brivario.microapplication.sdk.MicroAppEvent;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.JsBridgeInterface;
import cn.rongcloud.rce.kit.ui.task.TaskActivity;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import standin.appserver.AppServer;

/** Micro-app pages in the web container. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebContainerTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Null until open() or the no-tunnel test assigns it.
     */
    private RceWebBridgeActivity page;

    @After
    public void tearDown() {
        driver.close();
        // The AppServer is stopped after every test so the next test starts from a fresh server.
        AppServer.stop();
    }

    /** Starts the activity of this type the app asked for, leaving the other screens it started. */
    private <T extends BaseBridgeWebActivity> T startNext(Class<T> type) {
        Intent next;
        // Started intents are taken in order and those for other activities are dropped; the loop
        // ends only on a match.
        do {
            next = driver.nextStarted();
        } while (!type.getName().equals(next.getComponent().getClassName()));
        // cast() checks that the started activity really is of the requested type.
        return type.cast(driver.start(next));
    }

    /** Opens the page from a started app (the launcher sets the app's state) the way the app's routes do. */
    private WebView open(String url) {
        AppDriver.startServers();
        // The app is launched first, as the launcher sets the state the page's route relies on.
        driver.launch();
        RceWebBridgeActivity.startActivity(driver.app(), RceWebBridgeActivity.class, "", "微应用", url, false, true);
        page = startNext(RceWebBridgeActivity.class);
        com.tencent.smtt.sdk.WebView web = page.rceWebFragment.getPopWebView();
        WebView view = (WebView) web.getView();
        // The wait needs the last loaded URL to equal the requested one exactly.
        driver.waitFor("the page to load", () -> url.equals(shadowOf(view).getLastLoadedUrl()));
        // Robolectric's WebView shadow records loads without rendering, so the client's
        // onPageFinished is called by hand; the idle then runs whatever that callback posted.
        web.getWebViewClient().onPageFinished(web, url);
        driver.idle();
        return view;
    }

    @Test
    public void pageOpensInTheContainer() {
        open("http://127.0.0.1:9/app/index.html");
        // The title passed to startActivity is expected among the page's visible texts.
        assertTrue(driver.texts(page).contains("微应用"));
    }

    /** What a page's call through the bridge answers: the script the bridge runs back in the page. */
    private JsBridgeInterface bridge() {
        JSBridgeWebView web = (JSBridgeWebView) page.rceWebFragment.getPopWebView();
        // Looks up the object registered under the name _dsbridge, the entry point the page's
        // script calls.
        return (JsBridgeInterface) web.getManager().getJavascriptObject("_dsbridge");
    }

    private String callFromPage(String method, String data) {
        JSBridgeWebView web = (JSBridgeWebView) page.rceWebFragment.getPopWebView();
        // Wraps the data in the bridge's envelope, e.g. "{}" becomes
        // {"data":{},"_dscbstub":"cb1"}; the stub names the callback, so the answer comes back as
        // a script beginning "cb1(".
        bridge().call(method, "{\"data\":" + data + ",\"_dscbstub\":\"cb1\"}");
        WebView view = (WebView) web.getView();
        // The answer can arrive after call() returns, so the test polls for the cb1 script.
        driver.waitFor("the answer", () -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).startsWith("cb1("));
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    @Test
    public void pageCallsNativeThroughTheBridge() {
        open("http://127.0.0.1:9/app/index.html");
        String answer = callFromPage("device.system.getInfo", "{}");
        // A successful call answers code 0 together with a data object.
        assertTrue(answer, answer.contains("\"code\":0"));
        assertTrue(answer, answer.contains("\"data\":{"));
    }

    @Test
    public void unreadableBarColourIsAnswered() {
        open("http://127.0.0.1:9/app/index.html");
        // A colour that cannot be parsed is still answered with code 0.
        String answer = callFromPage("browser.base.setActionBarBgColor", "{\"color\":\"not-a-colour\"}");
        assertTrue(answer, answer.contains("\"code\":0"));
    }

    @Test
    public void callThatFailsInNativeCodeIsAnsweredWithAFailure() {
        open("http://127.0.0.1:9/app/index.html");
        // Empty data makes the native side fail, and the answer must start with code -1 followed
        // by a data object.
        String answer = callFromPage("browser.base.setScreenOrientation", "{}");
        assertTrue(answer, answer.startsWith("cb1({\"code\":-1,\"data\":{"));
    }

    @Test
    public void hidingTheNativeBarIsAnswered() {
        open("http://127.0.0.1:9/app/index.html");
        // isShow is passed as the string "0".
        String answer = callFromPage("browser.base.toggleNativeNav", "{\"isShow\":\"0\"}");
        assertTrue(answer, answer.contains("\"code\":0"));
    }

    /** A page that shares an article is answered once the share screen is asked for. */
    @Test
    public void sharedArticleIsAnswered() {
        open("http://127.0.0.1:9/app/index.html");
        String answer = callFromPage("biz.office.shareArticle", "{\"url\":\"http://127.0.0.1:9/a.html\",\"title\":\"周报\","
                + "\"imageUri\":\"\",\"content\":\"本周进展\"}");
        // The answer nests a second code: the outer code 0 and the data object's own code 0.
        assertTrue(answer, answer.startsWith("cb1({\"code\":0,\"data\":{\"code\":0"));
    }

    /** A page that shares a file it hands over as base64 data is answered once the share chooser is asked for. */
    @Test
    public void sharedFileIsAnswered() {
        open("http://127.0.0.1:9/app/index.html");
        // NO_WRAP keeps line breaks out of the base64 text, which is placed inside a JSON string.
        String data = android.util.Base64.encodeToString("本周进展".getBytes(java.nio.charset.StandardCharsets.UTF_8),
                android.util.Base64.NO_WRAP);
        String answer = callFromPage("biz.share.nativeShare", "{\"base64\":\"" + data + "\",\"fileType\":\"txt\","
                + "\"fileName\":\"周报\"}");
        assertTrue(answer, answer.startsWith("cb1({\"code\":0"));
        Intent chooser;
        // Intents are dropped until the share chooser; the send intent it wraps must carry an
        // EXTRA_STREAM with the file.
        do {
            chooser = driver.nextStarted();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(String.valueOf(send), send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void privilegedCallIsRefusedWithoutAValidToken() {
        open("http://127.0.0.1:9/app/index.html");
        // A call with a forged access token must be refused with code 30002.
        String answer = callFromPage("auth.base.requestUserInfo", "{\"appId\":\"a1\",\"appKey\":\"k1\",\"accessToken\":\"forged\"}");
        assertTrue(answer, answer.contains("\"code\":30002"));
    }

    /** A page that the server's pay-permission menu never authorised is refused a payment. */
    @Test
    public void paymentIsRefusedToAnUnauthorisedPage() {
        open("http://127.0.0.1:9/app/index.html");
        String answer = callFromPage("biz.qifupay.payment", "{\"appId\":\"a1\",\"appKey\":\"k1\",\"accessToken\":\"forged\","
                + "\"hostname\":\"127.0.0.1\",\"amount\":\"0.01\",\"num\":1,\"conversationType\":1,\"targetId\":\"MDEP0002\"}");
        assertTrue(answer, answer.contains("\"code\":30002"));
    }

    public static class PasswordSetListener {
        String type;

        @Subscribe
        public void onSet(MicroAppEvent.SaftyPwdSetSucEvent event) {
            type = event.type;
        }
    }

    @Test
    public void pageReportsTheSecurityPasswordSet() {
        open("http://127.0.0.1:9/app/index.html");
        PasswordSetListener listener = new PasswordSetListener();
        // Registered just around the call and unregistered after it, so the listener does not
        // carry over into other tests.
        EventBus.getDefault().register(listener);
        String answer = bridge().call("biz.vpn.setPwSuc", "{\"data\":{\"type\":\"set\"}}");
        EventBus.getDefault().unregister(listener);
        assertTrue(answer, answer.contains("\"code\":0"));
        // Checked after unregistering, so this relies on the event having been delivered during
        // the bridge call.
        assertEquals("set", listener.type);
    }

    @Test
    public void backKeyIsHandedToTheReadyPage() {
        WebView view = open("http://127.0.0.1:9/app/index.html");
        // dsinit marks the page as ready, after which the back key is sent to the page as a
        // pageGoback message.
        bridge().call("_dsb.dsinit", "{\"data\":{}}");
        page.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        driver.idle();
        String script = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window._handleMessageFromNative(") && script.contains("pageGoback"));
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly; null
     * when none does.
     */
    private static View withText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void moreSheetCopiesTheLinkWithoutItsSecret() {
        // The link carries app_secret=s1 and x=1; the copy must keep x=1 and drop app_secret.
        open("http://127.0.0.1:9/app/index.html?app_secret=s1&x=1");
        // The more button is found by its tag, which holds the drawable's resource id, inside the
        // right-hand bar container.
        driver.click(page.findViewById(cn.rongcloud.common.R.id.lly_actionbar_btns_right_container)
                .findViewWithTag(cn.rongcloud.common.R.drawable.comm_ic_opt_more));
        driver.clickInDialog(page.getString(cn.rongcloud.rce.kit.R.string.qf_txt_copy_link));
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // If nothing was copied, getPrimaryClip() gives null and this line throws.
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("http://127.0.0.1:9/app/index.html") && copied.contains("x=1"));
        assertTrue(copied, !copied.contains("app_secret"));
    }

    @Test
    public void taskCentreOpensTheTaskList() {
        AppDriver.startServers();
        // The task list starts from the launched activity and must load a URL ending in the task
        // path.
        TaskActivity.showTaskList(driver.launch(), TaskActivity.class);
        TaskActivity tasks = startNext(TaskActivity.class);
        WebView view = (WebView) tasks.rceWebFragment.getPopWebView().getView();
        driver.waitFor("the task list", () -> String.valueOf(shadowOf(view).getLastLoadedUrl())
                .endsWith("/discover/task?notifyKey=task_index"));
    }

    @Test
    public void pageGetsTheClientVersionTheStartGaveTheSdk() {
        open("http://127.0.0.1:9/app/index.html");
        String answer = callFromPage("auth.base.requestClientVersion", "{}");
        // The answer must carry the common module's BuildConfig version name.
        assertTrue(answer, answer.contains("\"versionName\":\"" + cn.rongcloud.common.BuildConfig.VersionName + "\""));
    }

    /**
     * Returns the first number after "callbackId": in the last evaluated script, and fails the
     * test if there is none.
     */
    private int lastCallbackId(WebView view) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"callbackId\":(\\d+)")
                .matcher(shadowOf(view).getLastEvaluatedJavascript());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void clickOnAPageSetButtonIsSentToThePage() {
        WebView view = open("http://127.0.0.1:9/app/index.html");
        // dsinit first, so the native side sends the button event on to the page.
        bridge().call("_dsb.dsinit", "{\"data\":{}}");
        // The page sets one right-hand button with id b1, type 2 and text 保存; the idle lets the
        // bar show it before it is found by text.
        bridge().call("browser.base.setActionBarButton",
                "{\"data\":{\"rightAction\":[{\"actionId\":\"b1\",\"actionType\":2,\"actionText\":\"保存\"}]}}");
        driver.idle();
        driver.click(withText(page.getWindow().getDecorView(), "保存"));
        // the native side asks whether the page handles the event, the page says yes, then gets the button id
        bridge().call("_dsb.returnValue", "{\"data\":{\"id\":" + lastCallbackId(view) + ",\"data\":true,\"complete\":true}}");
        driver.idle();
        String script = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("\"method\":\"browser.base.setActionBarButton\"") && script.contains("b1"));
    }

    @Test
    public void intranetPageWithoutTunnelShowsTheNoTunnelScreen() {
        AppDriver.startServers();
        driver.launch();
        RceWebBridgeActivity.startActivity(driver.app(), RceWebBridgeActivity.class, "", "内网应用", "http://127.0.0.1:9/in/", true, false);
        page = startNext(RceWebBridgeActivity.class);
        // The expected tips text is the resource formatted with the page title.
        String tips = page.getString(cn.rongcloud.common.R.string.comm_no_vpn_tips, "内网应用");
        driver.waitFor("the no-tunnel screen", () -> driver.texts(page).contains(tips));
    }
}
