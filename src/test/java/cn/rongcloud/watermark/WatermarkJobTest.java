/*
 * Launches the app past the privacy step and checks that the login screen has no watermark. The
 * test then logs in by mobile and checks that the next screen's watermark starts with the account
 * name. The watermark helper finds the watermark drawable among the content frame's children and
 * reads its text.
 */
package cn.rongcloud.watermark;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import cn.rongcloud.rce.kit.AppDriver;

/** Screens after login carry the user's account as a watermark; the login screen carries none. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WatermarkJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /** The text of the visible watermark over the screen's content, or null. */
    private static String watermark(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Only the direct children of android.R.id.content are searched, so a watermark nested
        // deeper yields null.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getBackground() instanceof WatermarkVisibleDrawable2) {
                // The first matching child wins. Its text is read by reflection from the
                // drawable's mText field.
                return ReflectionHelpers.getField(content.getChildAt(i).getBackground(), "mText");
            }
        }
        return null;
    }

    @Test
    public void theMainScreenShowsTheAccountAsWatermark() {
        Activity login = driver.launchPastPrivacy();
        assertNull(watermark(login));
        driver.submitMobileLogin(login, "13800000001", null);
        // With no class given, follow takes whichever activity the login started next.
        Activity main = driver.follow();
        String text = watermark(main);
        // String.valueOf keeps the failure message readable when the text is null.
        assertTrue(String.valueOf(text), text != null && text.startsWith("zhangwei"));
    }
}
