/*
 * Prepares a user database at an older schema version, logs in, and checks that the sync fills in
 * staff, the organization path and groups. The database is created through DbHelper and closed. It
 * is then reopened directly to set its version number, so the login's later open sees an older
 * file. The syncs run asynchronously, so the staff and group checks wait for data before
 * asserting.
 */
package io.rong.imkit.rcelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.db.DbHelper;
import standin.appserver.AppServer;

/** After a login the data layer's sync fills the user's database (one the version before left is upgraded) from
 * the app server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginSyncTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    @Test
    public void loginSyncsStaffDepartmentsAndGroups() {
        AppDriver.startServers();
        // the user's database as the app's version before left it
        Application app = driver.app();
        // Opening for write creates the file; it is closed before the direct open below.
        DbHelper before = new DbHelper(app, "MDEP0001", null);
        before.getWritableDatabase();
        before.close();
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath(DbHelper.getDatabaseName("MDEP0001"))
                .getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Lowering the stored SQLite user version makes the next open through the helper treat the
        // file as an older database.
        file.setVersion(54);
        file.close();
        driver.loginToMain("13800000001");
        UserTask users = UserTask.getInstance();
        // MDEP0002's record signals that the staff sync has run; the user's own record is checked
        // afterwards.
        driver.waitFor("the staff sync", () -> users.getStaffInfoFromDB("MDEP0002") != null);

        StaffInfo me = users.getStaffInfoFromDB("MDEP0001");
        assertNotNull(me);
        assertEquals("张伟", me.getName());
        List<String> paths = OrganizationTask.getInstance().getOrganizationPath("MDEP0001");
        // A non-empty path means the user's department placement was synced as well.
        assertFalse(paths.isEmpty());
        driver.waitFor("the group sync", () -> !GroupTask.getInstance().getAllGroupInfosFromDb().isEmpty());
        boolean found = false;
        for (GroupInfo group : GroupTask.getInstance().getAllGroupInfosFromDb()) {
            // The |= keeps found true once any group has the id g1.
            found |= "g1".equals(group.getId());
        }
        assertTrue(found);
    }
}
