package cn.rongcloud.rce.kit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.ui.SplashActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;

/** A vendor notification tapped while the app is not running opens the app at its link. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class VendorPushTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void tappedVendorNotificationStartsTheAppWithItsLink() throws Exception {
        AppDriver.startServers();
        driver.app();
        String link = "rong://" + driver.app().getPackageName() + "/conversation/private?targetId=MDEP0002";
        MiPushMessage message = new MiPushMessage();
        Field content = MiPushMessage.class.getDeclaredField("content");
        content.setAccessible(true);
        // The payload's intent key repeats link, so the started intent's data can be compared with
        // it.
        content.set(message, "{\"conversationType\":1,\"targetId\":\"MDEP0002\",\"senderId\":\"MDEP0002\",\"objectName\":\"RC:TxtMsg\","
                + "\"pushContent\":\"周五发版\",\"intent\":\"" + link + "\"}");
        // The handler is called directly, with no broadcast, so its intent is the next one
        // started.
        new MyMiReceiver().onNotificationMessageClicked(driver.app(), message);
        Intent next = driver.nextStarted();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.parse(link), next.getData());
    }
}
