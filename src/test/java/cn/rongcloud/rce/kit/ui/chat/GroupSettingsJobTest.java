/*
 * Opens group g1's detail screen and waits for the saved-group switch to show checked, then
 * confirms the server agrees. It then taps the switch and waits for the server to drop the group.
 * The last check requires the switch itself to end up unchecked as well.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
import cn.rongcloud.widget.ListItemSwitchButton;
import io.rong.imlib.model.Conversation;
import standin.appserver.ChatApi;

/** A group chat's settings show the saved-group switch as the server holds it, and the server follows it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupSettingsJobTest {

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
    public void theSavedGroupSwitchIsKeptOnTheServer() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.GROUP, "g1");
        driver.click(driver.view(chat, R.id.ibtn_more));
        GroupChatDetailActivity detail = driver.follow(GroupChatDetailActivity.class);
        ListItemSwitchButton saved = driver.view(detail, R.id.saveToContact);
        // The switch is filled in after the screen opens, so its state is polled rather than read
        // once.
        driver.waitFor("the group shown as saved", saved::isChecked);
        assertTrue(ChatApi.isFavGroup("MDEP0001", "g1"));
        // The click goes to the inner switch_button, not to the ListItemSwitchButton row around
        // it.
        saved.findViewById(R.id.switch_button).performClick();
        // With the looper paused, idle lets the work queued by the click run before the server is
        // polled.
        driver.idle();
        driver.waitFor("the server to drop it", () -> !ChatApi.isFavGroup("MDEP0001", "g1"));
        assertFalse(saved.isChecked());
    }
}
