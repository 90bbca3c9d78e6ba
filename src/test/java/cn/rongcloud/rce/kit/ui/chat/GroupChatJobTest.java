/*
 * Posts two group texts through the app server after the IM connection is up, then opens the group
 * from its conversation-list row. It checks the history and that the message list is really laid
 * out. It then types @, picks a member on the mention screen, appends text and sends. The result
 * is read straight from the MessageListAdapter that messageList finds. The assertions tie the name
 * at the start of the text to the member id in the mention info.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import io.rong.imkit.conversation.MessageListAdapter;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import standin.appserver.AppServer;

/**
 * A group chat opened from its row in the conversation list shows its history and its input; a text with
 * a member picked from the @ list goes out from that input.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupChatJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Does a depth-first search of the view tree for the first RecyclerView backed by a
     * MessageListAdapter, so other RecyclerViews on the screen are skipped. It returns null when
     * none is found.
     */
    private static RecyclerView messageList(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof MessageListAdapter) {
            return (RecyclerView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views, so the
        // cast to ViewGroup only runs on groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = messageList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void groupChatFromItsRowShowsHistoryAndSendsAMention() {
        Activity main = driver.loginToMain("13800000001");
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        AppServer.sendAs("MDEP0002", 3, "g1", "RC:TxtMsg", "{\"content\":\"需求文档已更新\"}");
        AppServer.sendAs("MDEP0003", 3, "g1", "RC:TxtMsg", "{\"content\":\"下午三点评审\"}");
        // The row's preview is awaited with the second text, which is the later of the two sent.
        driver.waitFor("the group's row with the last message", () -> driver.texts(main).contains("移动开发群")
                && driver.texts(main).stream().anyMatch(text -> text.contains("下午三点评审")));
        driver.clickText(main, "移动开发群");
        ChatActivity chat = driver.follow(ChatActivity.class);
        driver.waitFor("the group's history", () -> driver.texts(chat).containsAll(List.of("需求文档已更新", "下午三点评审")));
        RecyclerView list = messageList(chat.getWindow().getDecorView());
        // A height above zero rules out a list that exists but is laid out with no space.
        assertTrue("the message list shows", list.isShown() && list.getHeight() > 0);

        EditText input = driver.view(chat, io.rong.imkit.R.id.rc_edit_text);
        // A lone @ typed into the input is what opens the mention screen followed next.
        driver.type(input, "@");
        ChatMentionActivity mention = driver.follow(ChatMentionActivity.class);
        driver.waitFor("the members", () -> driver.texts(mention).contains("王强"));
        driver.clickText(mention, "王强");
        // Confirming closes the picker. The text appended after that must follow the member's
        // name, which the startsWith check expects at the front.
        driver.clickText(mention, "确定");
        input.append("请准备材料");
        driver.clickText(chat, "发送");
        // The adapter's data is read rather than the screen. The send counts as done once its last
        // item is a text with status SENT.
        driver.waitFor("the text sent", () -> {
            List<UiMessage> all = ((MessageListAdapter) list.getAdapter()).getData();
            UiMessage last = all.get(all.size() - 1);
            return last.getContent() instanceof TextMessage && last.getSentStatus() == Message.SentStatus.SENT;
        });
        List<UiMessage> all = ((MessageListAdapter) list.getAdapter()).getData();
        TextMessage sent = (TextMessage) all.get(all.size() - 1).getContent();
        assertTrue(sent.getContent(), sent.getContent().startsWith("@王强"));
        // The mention info must carry exactly the picked member's id and no other.
        assertEquals(List.of("MDEP0003"), sent.getMentionedInfo().getMentionedUserIdList());
    }
}
