package io.rong.imkit.rcelib;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.MainActivity;
import io.rong.imkit.model.StaffInfo;
import standin.appserver.AppServer;

/**
 * The sync at the next start asks only for what changed since the stored version: a colleague removed on
 * the server meanwhile comes back as deleted (a full list would leave out the removed one) and leaves the database.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DiffSyncJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    @Test
    public void nextStartSyncsTheChangesSinceTheStoredVersion() {
        AppDriver.startServers();
        driver.loginToMain("13800000001");
        UserTask users = UserTask.getInstance();
        driver.waitFor("the first staff sync", () -> users.getStaffInfoFromDB("MDEP0003") != null);

        AppServer.removeStaff("MDEP0003");
        driver.close();
        driver.launch();
        assertTrue(driver.follow() instanceof MainActivity);
        driver.waitFor("the removal to be synced", () -> {
            StaffInfo removed = users.getStaffInfoFromDB("MDEP0003");
            return removed == null || removed.isDeleted();
        });
    }
}
