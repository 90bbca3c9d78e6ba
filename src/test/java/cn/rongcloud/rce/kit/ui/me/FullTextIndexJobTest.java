/*
 * Reaches the debug screen through About, has it write test messages into the full-text index, and
 * then queries the index directly to find one of them by a word. It then opens the recent-contacts
 * picker from the same screen's contact menu. The app runs as the debuggable application, and
 * under it the debug row is tapped without the five logo taps that the About test needs.
 */
package cn.rongcloud.rce.kit.ui.me;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.brivario.SKDB2.FTSManager;
import com.brivario.SKDB2.FTSMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.login.EnvSwitchJobTest;
import cn.rongcloud.select.SelectConversationActivity;

/**
 * The full-text index (SKDB2) takes messages from the debug screen and finds them by a word; the debug screen's
 * contact menu opens the recent-contacts picker.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi", application = EnvSwitchJobTest.DebuggableApp.class)
public class FullTextIndexJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void debugScreenFillsTheIndexThatFindsAMessage() throws InterruptedException {
        AppDriver.startServers();
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.item_about));
        Activity about = driver.follow(AboutActivity.class);
        driver.click(driver.view(about, R.id.rl_rce_debug));
        Activity debug = driver.follow(DebugActivity.class);
        driver.clickText(debug, debug.getString(R.string.rce_about_debug_fts_test));
        driver.clickText(debug, "更新FTS消息");
        // The toast is the signal that the batch write has finished; a search made before it could
        // find nothing.
        driver.waitFor("the index to take the messages", () -> "批量更新FTS消息成功".equals(driver.lastToast()));
        // The search spans every timestamp, from 0 to Long.MAX_VALUE, and allows up to 10 hits,
        // yet exactly one message, with id 2, must match the word for that target.
        FTSMessage[] found = new FTSManager().searchMessages("内容2", null, 1, "test_target_2", 0, Long.MAX_VALUE, 10);
        assertEquals(1, found.length);
        assertEquals(2L, found[0].getMessageId());

        Thread.sleep(1000); // as a user takes: the list drops a tap within 800 ms of the last one
        driver.clickText(debug, debug.getString(R.string.rce_about_debug_contact));
        driver.clickInDialog("最近联系人选人");
        Activity picker = driver.follow(SelectConversationActivity.class);
        driver.waitFor("the picker shown", () -> driver.texts(picker).contains("选择会话"));
    }
}
