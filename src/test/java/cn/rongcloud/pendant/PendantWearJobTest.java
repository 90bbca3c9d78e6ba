/*
 * Opens the drawer from the main screen, enters the pendants page and works through two tabs. On
 * the first tab, the medal leads to its details page and back. On the second tab, the accessory is
 * worn through a confirmation dialog. Wearing is checked three ways: by the toast, by the button's
 * changed label, and by the pendant URL the user cache holds for the logged-in staff id.
 */
package cn.rongcloud.pendant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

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
import cn.rongcloud.rce.kit.pendants.MyPortraitPendantsActivity;
import io.rong.imkit.rcelib.UserTask;

/** My medals (a medal's details) and avatar pendants (wearing one), from the drawer's entry. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PendantWearJobTest {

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
    public void medalDetailsAndWearingAPendant() {
        Activity main = driver.loginToMain("13800000001");
        // openDrawer draws the main screen while it waits, because the drawer slides only as
        // frames are drawn.
        driver.openDrawer(main);
        View entry = driver.view(main, R.id.item_pendants);
        // Waited on for VISIBLE even though it was already found, because the entry exists in the
        // layout before it shows.
        driver.waitFor("the pendants entry", () -> entry.getVisibility() == View.VISIBLE);
        driver.click(entry);
        Activity pendants = driver.follow(MyPortraitPendantsActivity.class);

        driver.waitFor("the seed's medal", () -> driver.texts(pendants).contains("年度之星"));
        driver.click(driver.view(pendants, R.id.rc_pendant_image));
        driver.click(driver.view(pendants, R.id.tv_view_honor_details));
        Activity details = driver.follow(HonorPendantDetailsActivity.class);
        driver.waitFor("the medal's description", () -> driver.texts(details).contains("年度优秀员工"));
        // back presses on the details page, and settle then resumes the pendants page under it.
        driver.back();

        // Tabs have no id of their own, so the second tab, index 1, is clicked through its view
        // taken from the TabLayout.
        driver.click(((com.google.android.material.tabs.TabLayout) driver.view(pendants, R.id.tablayout)).getTabAt(1).view);
        driver.waitFor("the seed's accessory", () -> driver.texts(pendants).contains("新年头饰"));
        driver.clickText(pendants, "新年头饰");
        driver.click(driver.view(pendants, R.id.tv_manager_wear_pendant));
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        driver.waitFor("the worn toast", () -> "佩戴成功".equals(driver.lastToast()));
        // The same button now offers to take the pendant off, which shows the page updated its
        // state.
        assertEquals("取消佩戴", ((android.widget.TextView) driver.view(pendants, R.id.tv_manager_wear_pendant)).getText());
        // Only the end of the stored URL is compared, so the part before the file name is left
        // unchecked.
        assertTrue(UserTask.getInstance().getStaffPendantUrl("MDEP0001").endsWith("newyear.png"));
    }
}
