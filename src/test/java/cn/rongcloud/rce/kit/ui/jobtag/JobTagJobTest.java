/*
 * Applies for a job tag from the drawer. The drawer's add button opens JobTagApplyActivity, the
 * row of the offered tag 产品设计 gives its status button, and the reason dialog sends the
 * application. The test then closes and reopens the drawer and waits for its tag list's adapter to
 * hold that single tag.
 */
package cn.rongcloud.rce.kit.ui.jobtag;

import android.app.Activity;
import android.widget.EditText;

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

/**
 * From the drawer's job tags the user applies, with a reason, for a tag the
 * server offers; once sent the
 * drawer lists the tag (waiting for review).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class JobTagJobTest {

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
    public void aTagAppliedForShowsInTheDrawer() {
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.view_job_tag).findViewById(R.id.rl_add));
        JobTagApplyActivity apply = driver.follow(JobTagApplyActivity.class);
        driver.waitFor("the tags offered", () -> driver.texts(apply).contains("产品设计"));
        // The status button is looked up under the parent of the tag's text view, so it must sit
        // in the same row container as the label.
        android.view.View button = ((android.view.View) AppDriver.findText(apply.getWindow().getDecorView(), "产品设计")
                .getParent()).findViewById(R.id.btn_jobtag_status);
        driver.click(button);
        driver.type((EditText) driver.dialogView(R.id.et_tag_apply_reason), "负责产品原型");
        // The OK button's id comes from the common module's R, not the kit's.
        driver.click(driver.dialogView(cn.rongcloud.common.R.id.popup_dialog_button_ok));
        driver.waitFor("the apply page to close", apply::isFinishing);
        // the drawer reloads the tags each time it opens
        ((androidx.drawerlayout.widget.DrawerLayout) driver.view(main, R.id.drawer_layout)).closeDrawers();
        // Frames are drawn so the drawer finishes closing before it is opened again.
        driver.drawFrames(main);
        driver.openDrawer(main);
        androidx.recyclerview.widget.RecyclerView tags = driver.view(main, R.id.view_job_tag).findViewById(R.id.rv_tag);
        // Exactly one item, and it must be the tag applied for.
        driver.waitFor("the tag in the drawer", () -> tags.getAdapter().getItemCount() == 1
                && "产品设计".equals(((io.rong.imkit.feature.jobtag.widget.JobTagViewAdapter) tags.getAdapter())
                        .getItem(0).getLabelName()));
    }
}
