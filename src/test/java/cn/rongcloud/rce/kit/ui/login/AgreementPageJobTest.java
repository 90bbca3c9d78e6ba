package cn.rongcloud.rce.kit.ui.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;

/** Issue 20: the login screen's privacy-policy link opens the policy page, which loads its address. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AgreementPageJobTest {

    private final AppDriver driver = new AppDriver();
    private String base;

    @Before
    public void setUp() {
        base = AppDriver.startServers();
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void privacyLinkOpensThePolicyPage() {
        Activity login = driver.launchPastPrivacy();
        driver.clickSpan(driver.view(login, R.id.tv_login_user_agreement), login.getString(R.string.rce_login_private_agreement));
        RceWebBridgeActivity page = driver.follow(RceWebBridgeActivity.class);
        WebView view = webView(page.getWindow().getDecorView());
        driver.waitFor("the policy page", () -> (base + "/privacy").equals(shadowOf(view).getLastLoadedUrl()));
        assertTrue(driver.texts(page).toString(), driver.texts(page).contains(login.getString(R.string.rce_login_private_agreement)));
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
