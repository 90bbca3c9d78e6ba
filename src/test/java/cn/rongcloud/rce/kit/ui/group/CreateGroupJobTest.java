/*
 * Starts SetGroupInfoActivity directly with two picked member ids, the way a private chat's
 * addMember would, and drives its name field and create button. A one-character name is refused by
 * toast. An empty name makes the page finish with a result Intent whose name is the members' names
 * joined by 、. The group then shows up in GroupTask's local store, which stored searches.
 */
package cn.rongcloud.rce.kit.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.rcelib.GroupTask;

/**
 * The group-info page a private chat's details open with the picked members (as addMember builds its
 * Intent): a one-letter name is refused; with no name the group is created under its members' names.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CreateGroupJobTest {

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
    public void createGroupFromPickedMembers() {
        Activity main = driver.loginToMain("13800000001");
        Intent intent = new Intent(main, SetGroupInfoActivity.class)
                .putStringArrayListExtra(SetGroupInfoActivity.GROUP_MEMBERS, new ArrayList<>(Arrays.asList("MDEP0002", "MDEP0003")));
        Activity page = driver.start(intent);
        EditText name = driver.view(page, R.id.editGroupName);
        // One character is below the two-character minimum the toast states.
        driver.type(name, "群");
        driver.click(driver.view(page, R.id.bt_create_group));
        assertEquals("群名称至少 2 个字", driver.lastToast());
        // Clearing the name, rather than typing a longer one, exercises the default name built
        // from the members.
        driver.type(name, "");
        for (int i = 0; i < 40; i++) {
            driver.idle(); // a pause: the members load, and the button drops a second tap within 800 ms
        }
        driver.click(driver.view(page, R.id.bt_create_group));
        driver.waitFor("the group to be created", page::isFinishing);
        Intent result = shadowOf(page).getResultIntent();
        String groupId = result.getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        // Three names for two picked ids, so the creating user's name is part of the default and
        // comes first.
        assertEquals("张伟、李娜、王强", result.getStringExtra(CommonConstant.ContactConst.NAME));
        driver.waitFor("the group stored", () -> stored(groupId) != null);
        assertTrue(stored(groupId).getName().equals("张伟、李娜、王强"));
    }

    /**
     * Scans every locally stored group for the id and returns null when none matches, which lets
     * waitFor poll it until the store catches up.
     */
    private static GroupInfo stored(String groupId) {
        for (GroupInfo group : GroupTask.getInstance().getAllGroupInfosFromDb()) {
            if (group.getId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }
}
