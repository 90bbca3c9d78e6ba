/*
 * Creates a group through GroupTask after login, then waits until the stored group list holds it
 * under the returned id with the given name. The callback records either the new id or a text
 * starting with failed: on error. In the failure case the lookup finds no group for that text, and
 * the failure shows up as the wait never being met.
 */
package io.rong.imkit.rcelib;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import standin.appserver.AppServer;

/** A group created through GroupTask, as the group screens call it, is then listed with its name. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupCreateJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    @Test
    public void createdGroupIsListed() {
        AppDriver.startServers();
        driver.loginToMain("13800000001");
        // A one-element array lets the callback hand back its result; null means no answer has
        // come yet.
        String[] created = new String[1];
        GroupTask.getInstance().createGroup("项目组", null, Arrays.asList("MDEP0001", "MDEP0002"),
                new SimpleResultCallback<String>() {
                    @Override
                    public void onSuccessOnUiThread(String groupId) {
                        created[0] = groupId;
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        // A failure is stored as text rather than left null, so the error code is
                        // kept for inspection.
                        created[0] = "failed: " + errorCode;
                    }
                });
        driver.waitFor("the new group in the list", () -> created[0] != null && listed(created[0]) != null);
        assertEquals("项目组", listed(created[0]).getName());
    }

    /**
     * Scans the groups read from the database for the id and returns null if it is absent.
     */
    private static GroupInfo listed(String groupId) {
        for (GroupInfo group : GroupTask.getInstance().getAllGroupInfosFromDb()) {
            if (groupId.equals(group.getId())) {
                return group;
            }
        }
        return null;
    }
}
