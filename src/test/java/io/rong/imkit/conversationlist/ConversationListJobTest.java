/*
 * Walks the message tab's conversation list through one logged-in session. It covers rows built
 * from incoming messages, the @me filter, pinning and muting from the long-press menu, opening a
 * chat and coming back, marking a row unread, and deleting it. The fields main and list are set at
 * the start of the test and read by the helpers, so rows, row, core and menu work only after that.
 * rows reads the adapter's data, row finds the laid-out child whose title matches, core finds the
 * SDK conversation for a target id, and menu long-presses a row.
 */
package io.rong.imkit.conversationlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import io.rong.imkit.R;
import io.rong.imkit.config.ConversationListAtMeProcessor;
import io.rong.imkit.config.DataProcessor;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;

/** The 消息 tab's list after login, its filter, its long-press menu, opening a row. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ConversationListJobTest {

    private final AppDriver driver = new AppDriver();
    private Activity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * The adapter's data, which can include rows that are not currently laid out as children.
     */
    private List<BaseUiConversation> rows() {
        return ((ConversationListAdapter) list.getAdapter()).getData();
    }

    /**
     * Waits for the title to appear on screen, then searches only the laid-out children; a row
     * scrolled out of view is not found and fails with an AssertionError.
     */
    private View row(String title) {
        driver.waitFor(title + " in the list", () -> driver.texts(main).contains(title));
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (title.equals(((android.widget.TextView) child.findViewById(R.id.rc_conversation_title)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Returns null once no row has this target id, and the delete check relies on that.
     */
    private Conversation core(String targetId) {
        for (BaseUiConversation row : rows()) {
            if (row.mCore.getTargetId().equals(targetId)) {
                return row.mCore;
            }
        }
        return null;
    }

    private void menu(String title) {
        // performLongClick returns true only if a listener handled it, so this asserts that the
        // row has a long-press handler before idling so the menu can show.
        assertTrue(row(title).performLongClick());
        driver.idle();
    }

    @Test
    public void listShowsFiltersActsOnAndOpensConversations() {
        main = driver.loginToMain("13800000001");
        list = driver.view(main, R.id.rc_conversation_list);
        // Messages are sent only after the IM server reports MDEP0001 as the connected user.
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        // messages from others make rows with the sender's name, the text and the unread count
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"周五发版\"}");
        // The group text lists MDEP0001 in mentionedInfo, which gives the group conversation the
        // mention the @me filter keeps.
        AppServer.sendAs("MDEP0003", 3, "g1", "RC:TxtMsg",
                "{\"content\":\"@张伟 来开会\",\"mentionedInfo\":{\"type\":2,\"userIdList\":[\"MDEP0001\"]}}");
        // Besides two rows, the group's display name must be shown on screen.
        driver.waitFor("two rows", () -> rows().size() == 2 && driver.texts(main).contains("移动开发群"));
        View lina = row("李娜");
        assertTrue(driver.texts(main).contains("周五发版"));
        // One unread message shows as the badge text 1.
        assertEquals("1", ((android.widget.TextView) lina.findViewById(R.id.rc_conversation_unread_count)).getText());

        // the @me filter keeps only the group that mentions the user
        DataProcessor<Conversation> all = RongConfigCenter.conversationListConfig().getDataProcessor();
        // The current processor is saved above so it can be restored, because the config is
        // reached statically and would otherwise keep the @me filter for the rest of the test.
        RongConfigCenter.conversationListConfig().setDataProcessor(new ConversationListAtMeProcessor());
        // The list fragment is found by the tag chat, and refresh reloads the rows through the
        // configured processor.
        ConversationListFragment fragment = (ConversationListFragment) ((androidx.fragment.app.FragmentActivity) main)
                .getSupportFragmentManager().findFragmentByTag("chat");
        fragment.refresh();
        driver.waitFor("the @me rows", () -> rows().size() == 1 && rows().get(0).mCore.getTargetId().equals("g1"));
        // Restoring the saved processor and refreshing must bring both rows back.
        RongConfigCenter.conversationListConfig().setDataProcessor(all);
        fragment.refresh();
        driver.waitFor("all rows", () -> rows().size() == 2);

        // pin and mute from the long-press menu, through the app server
        menu("李娜");
        // Menu items are matched by their shown text, and the pin is read from the SDK
        // conversation's top flag.
        driver.clickText(main, "置顶");
        driver.waitFor("the pin", () -> core("MDEP0002").isTop());
        menu("李娜");
        driver.clickText(main, "消息免打扰");
        driver.waitFor("the mute", () -> core("MDEP0002").getNotificationStatus()
                == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB);

        // a tap opens the chat, once; one back shows the list, its unread count gone
        driver.click(row("李娜"));
        // follow returns the started chat activity, whose TARGET_ID extra must be the tapped row's
        // target.
        ChatActivity chat = driver.follow(ChatActivity.class);
        assertEquals("MDEP0002", chat.getIntent().getStringExtra(cn.rongcloud.common.CommonConstant.ConversationConst.TARGET_ID));
        // A null nextStarted means the single tap started only one screen.
        assertNull("a second screen for the tap", driver.nextStarted());
        // Back must return to the same main activity instance.
        assertSame(main, driver.back());
        // Reading the chat must clear the row's unread count.
        driver.waitFor("the read row", () -> core("MDEP0002").getUnreadMessageCount() == 0);

        // mark it unread again, then delete it
        menu("李娜");
        driver.clickText(main, "标为未读");
        // The badge being shown, not its count, is what marks the row unread again.
        driver.waitFor("the unread mark", () -> row("李娜").findViewById(R.id.rc_conversation_unread_count).isShown());
        // the user's other clients are told of the mark through a status message that names its command
        driver.waitFor("the unread status message", () -> standin.im.ImServer.history().stream().anyMatch(m ->
                "RCE:UpdateStatus".equals(m.objectName) && new UpdateStatusMessage(m.contentJson.getBytes(
                        java.nio.charset.StandardCharsets.UTF_8)).getCommandType()
                        == UpdateStatusMessage.CommandType.Conversation_Unread_Updated));
        // The row is deleted only after the popup's OK button is clicked; core returns null once
        // the row has left the adapter data.
        menu("李娜");
        driver.clickText(main, "删除");
        driver.click(driver.dialogView(cn.rongcloud.rce.kit.R.id.popup_dialog_button_ok));
        driver.waitFor("the row gone", () -> core("MDEP0002") == null);
    }
}
