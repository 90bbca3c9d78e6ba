package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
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
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;
import standin.appserver.AppServer;

/** What another user sends shows in the chat, and the long-press actions on messages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ChatMessageJobTest {

    private final AppDriver driver = new AppDriver();
    private ChatActivity chat;

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private List<UiMessage> messages() {
        return ((MessageListAdapter) find(chat.getWindow().getDecorView()).getAdapter()).getData();
    }

    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof MessageListAdapter) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private UiMessage last() {
        return messages().get(messages().size() - 1);
    }

    private void menu(String message, String action) {
        driver.longClickText(chat, message);
        driver.clickText(chat, action);
    }

    private void send(String text) {
        driver.type(driver.view(chat, io.rong.imkit.R.id.rc_edit_text), text);
        driver.clickText(chat, "发送");
        driver.waitFor(text + " sent", () -> last().getSentStatus() == Message.SentStatus.SENT);
    }

    private void forwardToGroup() {
        cn.rongcloud.rce.kit.ui.forward.ForwardActivity forward = driver.follow(cn.rongcloud.rce.kit.ui.forward.ForwardActivity.class);
        driver.waitFor("the recent chats", () -> driver.texts(forward).contains("移动开发群"));
        try {
            Thread.sleep(900); // as a user takes: taps on views without an id within 800 ms of the last are dropped
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        driver.clickText(forward, "移动开发群");
        driver.click(driver.dialogView(cn.rongcloud.rce.kit.R.id.tv_send));
    }

    /** The group chat's last message, once it went out; back in the private chat afterwards. */
    private UiMessage lastInGroup(Activity main, Class<?> type) {
        ChatActivity privateChat = chat;
        RouteUtils.routeToConversationActivity(main, Conversation.ConversationType.GROUP, "g1");
        chat = driver.follow(ChatActivity.class);
        driver.waitFor("the forwarded message", () -> !messages().isEmpty() && last().getSentStatus() == Message.SentStatus.SENT
                && type.isInstance(last().getContent()));
        UiMessage last = last();
        driver.back();
        chat = privateChat;
        return last;
    }

    /**
     * She types, and as its input bar does, says so again every few seconds while it types (the chat's own title, once
     * its staff info loads, may replace the first one), until the title says so.
     */
    private void waitForTheTypingTitle() {
        long[] typedAt = {SystemClock.uptimeMillis() - 3000};
        driver.waitFor("the typing title", () -> {
            if (SystemClock.uptimeMillis() - typedAt[0] >= 3000) {
                typedAt[0] = SystemClock.uptimeMillis();
                AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TypSts", "{\"typingContentType\":\"RC:TxtMsg\"}");
            }
            return driver.texts(chat).contains("对方正在输入…");
        });
    }

    @Test
    public void incomingMessagesShowAndTakeTheLongPressActions() {
        Activity main = driver.loginToMain("13800000001");
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        AppServer.sendAs("MDEP0003", 3, "g1", "RC:TxtMsg", "{\"content\":\"大家好\"}");
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "SK:Markdown", "{\"title\":\"发版通知\",\"text\":\"**上线**清单\"}");
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"周五发版\"}");
        // the chat shows the history, with what the other side sent
        RouteUtils.routeToConversationActivity(main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        chat = driver.follow(ChatActivity.class);
        driver.waitFor("the received text", () -> driver.texts(chat).contains("周五发版"));
        // the app's own message types arrive and render: markdown without its marks
        assertTrue(driver.texts(chat).toString(), driver.texts(chat).toString().contains("上线清单"));
        // the other side types: the title says so
        waitForTheTypingTitle();
        // she stops, and the title is back; the chat's settings cover the chat (which pauses it) and it
        // comes back: when she types again, the title says so again
        driver.waitFor("the title back", () -> !driver.texts(chat).contains("对方正在输入…"));
        driver.click(driver.view(chat, cn.rongcloud.rce.kit.R.id.ibtn_more));
        driver.follow(PrivateChatDetailActivity.class);
        driver.idle();
        assertEquals(chat, driver.back());
        waitForTheTypingTitle();

        // copy
        menu("周五发版", "复制");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("周五发版", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // quote the message, and the reply goes out with the quote
        menu("周五发版", "引用");
        send("收到");
        ReferenceMessage reference = (ReferenceMessage) last().getContent();
        assertEquals("收到", reference.getEditSendText());
        assertEquals("MDEP0002", reference.getUserId());

        // the other side reads what was sent: it shows as read
        send("我来发版");
        long sentTime = last().getSentTime();
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:ReadNtf", "{\"lastMessageSendTime\":" + sentTime + "}");
        driver.waitFor("the read mark", () -> driver.texts(chat).contains("已读"));

        // recall it, then take its text back into the input
        menu("我来发版", "撤回");
        driver.waitFor("the recall", () -> last().getContent() instanceof RecallNotificationMessage);
        driver.click(driver.view(chat, cn.rongcloud.rce.kit.R.id.rc_edit));
        EditText input = driver.view(chat, io.rong.imkit.R.id.rc_edit_text);
        assertEquals("我来发版", input.getText().toString());

        // forward it to a recent chat, once confirmed: the group shows it as sent
        menu("周五发版", "转发");
        forwardToGroup();
        assertEquals("周五发版", ((TextMessage) lastInGroup(main, TextMessage.class).getContent()).getContent());
        // choose messages, then forward them as one combined chat record
        menu("周五发版", "多选");
        driver.clickText(chat, "合并转发");
        forwardToGroup();
        // the record of her message alone is named after both sides of the private chat
        io.rong.imkit.feature.forward.CombineMessage record = (io.rong.imkit.feature.forward.CombineMessage)
                lastInGroup(main, io.rong.imkit.feature.forward.CombineMessage.class).getContent();
        assertEquals(java.util.Arrays.asList("李娜", "张伟"), record.getNameList());

        // delete the received message, once confirmed
        menu("周五发版", "删除");
        driver.click(driver.dialogView(cn.rongcloud.rce.kit.R.id.popup_dialog_button_ok));
        driver.waitFor("the message gone", () -> {
            for (UiMessage message : messages()) {
                if (message.getContent() instanceof TextMessage
                        && "周五发版".equals(((TextMessage) message.getContent()).getContent())) {
                    return false;
                }
            }
            return true;
        });
    }
}
