/*
 * Starts the rename page straight from an intent that carries the current name and the group id.
 * It then types a name that is too short, followed by a valid one. The refusal is checked by the
 * latest toast matching the app's own length-error string. The save is checked by the page's
 * result code and by the name in the local group database, which stored polls.
 */
package cn.rongcloud.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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

/** The rename page a group's details open: a one-letter name is refused, a new name is saved. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class RenameGroupJobTest {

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
    public void renameGroup() {
        Activity main = driver.loginToMain("13800000001");
        Activity page = driver.start(new Intent(main, ChangeGroupNameActivity.class)
                .putExtra(CommonConstant.ConversationConst.GROUP_NAME, "移动开发群")
                .putExtra(CommonConstant.ConversationConst.TARGET_ID, "g1"));
        EditText name = driver.view(page, R.id.changeGroupName);
        // A single character, which the page refuses with a toast.
        driver.type(name, "群");
        driver.click(driver.view(page, R.id.iv_right_action));
        // Compared with the page's own string resource, so the check holds in whatever locale the
        // driver set.
        assertEquals(page.getString(R.string.rce_group_name_length_error), driver.lastToast());
        driver.type(name, "移动开发二群");
        // Each idle advances the main clock by 50 ms, so 40 of them give 2000 ms, well past the
        // 800 ms window.
        for (int i = 0; i < 40; i++) {
            driver.idle(); // a pause: the save icon drops a second tap within 800 ms
        }
        driver.click(driver.view(page, R.id.iv_right_action));
        driver.waitFor("the rename", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The database write may land after the page finishes, so the name is polled instead of
        // read once.
        driver.waitFor("the new name stored", () -> "移动开发二群".equals(stored("g1")));
    }

    /**
     * Scans every group in the local database and returns the name of the one with this id, or
     * null; null never equals the expected name, so waitFor keeps idling.
     */
    private static String stored(String groupId) {
        for (GroupInfo group : GroupTask.getInstance().getAllGroupInfosFromDb()) {
            if (group.getId().equals(groupId)) {
                return group.getName();
            }
        }
        return null;
    }
}
