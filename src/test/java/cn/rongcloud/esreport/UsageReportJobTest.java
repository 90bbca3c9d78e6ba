package cn.rongcloud.esreport;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.contactx.organization.OrganizationMemberActivity;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import standin.appserver.AppServer;
import standin.appserver.CollectorApi;

/** What the user looks at is reported to the usage collector the server setting points at. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class UsageReportJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    /** Opening a department of the organisation reports its id, with who looked, to the collector. */
    @Test
    public void browsingTheOrganisationIsReported() {
        Activity main = driver.loginToMain("13800000001");
        driver.click(driver.view(main, R.id.tiiv_contact));
        driver.waitFor("the company", () -> AppDriver.findText(main.getWindow().getDecorView(), "示例科技") != null);
        driver.clickText(main, "组织架构");
        Activity org = driver.follow(OrganizationMemberActivity.class);
        driver.waitFor("研发中心", () -> AppDriver.findText(org.getWindow().getDecorView(), "研发中心") != null);
        for (int i = 0; i < 40; i++) {
            driver.idle(); // a user's pause: rows drop a tap within 800 ms of their last bind
        }
        driver.clickText(org, "研发中心");
        driver.waitFor("the department's report", () -> CollectorApi.reports("view_organization").stream()
                .anyMatch(r -> "MDOG0001".equals(r.get("toId").getAsString())));
        JsonObject report = CollectorApi.reports("view_organization").stream()
                .filter(r -> "MDOG0001".equals(r.get("toId").getAsString())).findFirst().get();
        assertEquals("MDEP0001", report.get("userId").getAsString());
        assertEquals("Android", report.get("udType").getAsString());
    }
}
