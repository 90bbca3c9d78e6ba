/*
 * Grants the workspace permission on the server, logs in, taps the work tab, and waits until the
 * work fragment's web view has loaded a URL that begins with OAFragment.OA_URL.
 */
package cn.rongcloud.rce.kit.ui.oa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import standin.appserver.AppServer;

/** The main screen's work tab opens the workspace page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WorkspaceTabJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void workTabLoadsTheWorkspacePage() {
        AppDriver.startServers();
        // The permission has to be granted before login, because the work tab only shows when the
        // company has it.
        AppServer.grantPermission("explore"); // the work tab shows for a company that gives its staff the workspace
        Activity main = driver.loginToMain("13800000001");
        driver.click(driver.view(main, R.id.tiiv_oa));
        // The fragment is looked up by its tag "work", so a change to that tag breaks this lookup.
        OAFragment work = (OAFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("work");
        // The layout's web view is com.tencent.smtt.sdk.WebView; its getView returns an android
        // WebView, which lets Robolectric's shadow report the last URL loaded.
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) work.getView().findViewById(R.id.webView)).getView();
        // String.valueOf turns a null URL (nothing loaded yet) into "null", so startsWith doesn't
        // throw while the test waits.
        driver.waitFor("the workspace page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(OAFragment.OA_URL));
    }
}
