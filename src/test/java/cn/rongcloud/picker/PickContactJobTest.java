/*
 * Starts the single-pick screen by intent, goes into the user's department and taps a colleague,
 * then reads what the screen hands back. The test made the intent, so the driver records no
 * request for it. The result code and the UserInfo extra are read from the finished activity's
 * shadow instead.
 */
package cn.rongcloud.picker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.contact.ContactCardSinglePickActivity;
import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imlib.model.UserInfo;

/** The contact-card plugin's single pick of a colleague, down the organisation, for its caller. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PickContactJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void pickAColleagueForTheCaller() {
        Activity main = driver.loginToMain("13800000001");
        Activity pick = driver.start(new Intent(main, ContactCardSinglePickActivity.class));
        // The department entry appears only once the organisation has loaded, so it is waited on
        // before the click.
        driver.waitFor("my department", () -> driver.texts(pick).contains("我的部门"));
        driver.clickText(pick, "我的部门");
        driver.waitFor("her in my department", () -> driver.texts(pick).contains("李娜"));
        driver.clickText(pick, "李娜");
        // The tap alone finishes the screen; there is no confirm step.
        driver.waitFor("the pick returned", pick::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The contact comes back as a Parcelable UserInfo under the CONTACT key, and both its id
        // and name are checked.
        UserInfo picked = shadowOf(pick).getResultIntent().getParcelableExtra(CommonConstant.ContactConst.CONTACT);
        assertEquals("MDEP0002", picked.getUserId());
        assertEquals("李娜", picked.getName());
    }
}
