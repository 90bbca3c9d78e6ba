/*
 * Opens the personal QR overlay from the drawer, waits for both the access and the dining tabs,
 * switches to the dining tab and waits for the dining account's balance. The dining hall is
 * authorised on the server before login, and the balance text checked at the end comes from that
 * authorisation, so the two must change together.
 */
package cn.rongcloud.rce.kit.ui.me.qr;

import android.app.Activity;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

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
import standin.appserver.AppServer;

/**
 * The drawer's QR icon opens my access and dining codes, the access tab as the server allows; the
 * dining tab shows the balance of the dining account the canteen authorised.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class QrCodeJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @Test
    public void drawerQrIconOpensAccessAndDiningCodes() {
        AppServer.authoriseDiningHall("MDEP0001", 1, 10000, 2850);
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.view_qr_code));
        Activity qr = driver.follow(PersonalQrCodeOverlayActivity.class);
        driver.waitFor("both tabs", () -> driver.texts(qr).contains(qr.getString(R.string.rce_qr_code_access))
                && driver.texts(qr).contains(qr.getString(R.string.rce_qr_code_catering)));
        // The tab's title is found as text, then the parent chain is climbed to the enclosing
        // TabView, because the click must land on the tab itself to select it.
        View tab = AppDriver.findText(qr.getWindow().getDecorView(), qr.getString(R.string.rce_qr_code_catering));
        while (!(tab instanceof TabLayout.TabView)) {
            tab = (View) tab.getParent();
        }
        driver.click(tab);
        driver.waitFor("the dining balance", () -> driver.texts(qr).contains("余额：128.50 元"));
    }
}
