package cn.rongcloud.rce.kit.ui.jobtag;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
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
import io.rong.imkit.utils.RouteUtils;

/** Job 18: from a job-tag list's add button, the user applies for one of the company's tags, with a reason. */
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
    public void applyForJobTag() {
        Activity main = driver.loginToMain("13800000001");
        RouteUtils.routeToJobTagApplyActivity(main);
        Activity page = driver.follow(JobTagApplyActivity.class);
        driver.waitFor("the company's tags", () -> driver.texts(page).contains("产品设计"));
        View row = AppDriver.findText(page.getWindow().getDecorView(), "产品设计");
        while (row.findViewById(R.id.btn_jobtag_status) == null) {
            row = (View) row.getParent();
        }
        driver.click(row.findViewById(R.id.btn_jobtag_status));
        Dialog dialog = driver.dialog();
        driver.type(dialog.findViewById(R.id.et_tag_apply_reason), "负责新版设计评审");
        driver.click(dialog.findViewById(R.id.popup_dialog_button_ok));
        driver.waitFor("the application", page::isFinishing);
        assertEquals("申请成功，请等待审核", driver.lastToast());
    }
}
