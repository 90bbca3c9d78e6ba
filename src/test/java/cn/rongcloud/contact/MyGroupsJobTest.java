/*
 * Logs in, opens the saved-groups list from the contacts tab, long-presses the 移动开发群 row and
 * confirms removal in the dialog. It then checks that the row has left the list and that AppServer
 * no longer holds g1 as saved for MDEP0001. Servers start before each test, and only the driver is
 * closed after it.
 */
package cn.rongcloud.contact;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
import standin.appserver.AppServer;

/** "my groups" on the contacts tab lists the saved groups; a long press takes one off, on the server too. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MyGroupsJobTest {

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
    public void savedGroupsListAndRemove() {
        Activity main = driver.loginToMain("13800000001");
        driver.click(driver.view(main, R.id.tiiv_contact));
        driver.click(driver.view(main, R.id.layout_my_group));
        Activity groups = driver.follow(MyGroupActivity.class);
        driver.waitFor("the saved group", () -> driver.texts(groups).contains("移动开发群"));
        View row = AppDriver.findText(groups.getWindow().getDecorView(), "移动开发群");
        // Climbs from the matched text view to the RecyclerView's direct child, the item view,
        // where performLongClick returns true when a long-click listener handles it.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        assertTrue(row.performLongClick());
        // Idling lets the dialog appear before clickInDialog looks for its option.
        driver.idle();
        driver.clickInDialog("从常用联系人中移除");
        driver.waitFor("the row to go", () -> !driver.texts(groups).contains("移动开发群"));
        assertFalse(AppServer.savedGroup("MDEP0001", "g1"));
    }
}
