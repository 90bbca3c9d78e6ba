/*
 * Drives a logged-in user through a private chat's settings page. It opens the chat with MDEP0002
 * and follows the more button to the detail activity. It then flips the pin switch and, after
 * that, the mute switch, and after each flip it waits until the server's conversation setting
 * reads "1".
 */
package cn.rongcloud.rce.kit.ui.chat;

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

/** A private chat's settings pin the chat and mute it, and the server keeps both. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PrivateSettingsJobTest {

    /**
     * One driver per test instance; setUp and tearDown both act on it, so each test gets its own
     * app run and its own close.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        // The servers are started before the app is touched.
        AppDriver.startServers();
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Flips one settings row: it clicks the row's inner switch_button view rather than the row
     * itself, then idles the driver so the click's work runs before the caller checks anything.
     */
    private void toggle(Activity screen, int item) {
        ListItemSwitchButton button = driver.view(screen, item);
        button.findViewById(R.id.switch_button).performClick();
        driver.idle();
    }

    @Test
    public void aPrivateChatIsPinnedAndMutedFromItsSettings() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        driver.click(driver.view(chat, R.id.ibtn_more));
        PrivateChatDetailActivity detail = driver.follow(PrivateChatDetailActivity.class);
        driver.idle();
        toggle(detail, R.id.setChatTop);
        // The setting is read back by user, type number 1 (the private chat opened above) and
        // target, as the string "1"; the mute check below reads the not_disturb key the same way.
        driver.waitFor("pinned on the server", () -> "1".equals(ChatApi.conversationSetting("MDEP0001", 1, "MDEP0002", "top")));
        toggle(detail, R.id.setChatNotifyState);
        driver.waitFor("muted on the server", () -> "1".equals(ChatApi.conversationSetting("MDEP0001", 1, "MDEP0002", "not_disturb")));
    }
}
