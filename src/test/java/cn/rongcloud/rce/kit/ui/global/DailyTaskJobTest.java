/*
 * Checks the daily-task popup. Tasks are published on AppServer before login, and the main
 * screen's check shows the first one in a GlobalSplashPopupDialog; closing it marks that task seen
 * on the server. The test then feeds the tasks still stored locally straight to
 * GlobalPopupDialogManager. This shows that a second check inside the interval opens no popup and
 * consumes nothing.
 */
package cn.rongcloud.rce.kit.ui.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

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
import cn.rongcloud.rce.kit.StartJobsTest;
import io.rong.imkit.model.DailyTaskDetailsInfo;
import io.rong.imkit.rcelib.AppNotificationTask;
import java.util.List;
import standin.appserver.AppServer;

/**
 * The main screen pops up the first daily task with its image; closing it leaves the task seen on
 * the server, and within the interval the next check shows nothing although a second task waits.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class DailyTaskJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void dailyTaskPopsUpOnceAndIsSeen() {
        AppServer.publishDailyTasks(10);
        Activity main = driver.loginToMain(StartJobsTest.MOBILE);
        // The popup counts as shown only once its image view holds a BitmapDrawable, that is, once
        // the task image has loaded.
        driver.waitFor("the task popup", () -> driver.dialog() instanceof GlobalSplashPopupDialog
                && ((ImageView) driver.dialog().findViewById(R.id.iv_splash)).getDrawable() instanceof BitmapDrawable);
        GlobalSplashPopupDialog popup = (GlobalSplashPopupDialog) driver.dialog();
        assertEquals(701, popup.getTaskDetailsId());
        assertTrue(popup.getContentInfo().getMobileFileAddress().endsWith("/daily-task.png"));
        driver.click(popup.findViewById(R.id.iv_close));
        // Closing dismisses the popup at once, with no looper idle needed.
        assertNull(driver.dialog());
        driver.waitFor("the task seen on the server", () -> AppServer.dailyTaskSeen(StartJobsTest.USER, 701));

        List<DailyTaskDetailsInfo> waiting = AppNotificationTask.getInstance().requestDailyTaskDetailsInfosFromDB();
        // Task 701 is gone from the local list and 702 now heads it.
        assertEquals(702, waiting.get(0).getId());
        GlobalPopupDialogManager.getInstance().handleDailyTaskInfo(main, waiting);
        driver.idle();
        assertNull(driver.dialog());
        // Still one task stored: the skipped check left 702 in place.
        assertEquals(1, AppNotificationTask.getInstance().requestDailyTaskDetailsInfosFromDB().size());
    }
}
