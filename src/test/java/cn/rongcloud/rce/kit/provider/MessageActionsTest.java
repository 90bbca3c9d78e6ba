/*
 * Reads back the long-press actions the manager offers for a message, as the titles a user would
 * see and in their order. received builds an incoming, already sent message in the private chat
 * with MDEP0002. The test compares the full list for a text message. For an image it checks that
 * the sticker action comes first and that copy is absent. driver.app() starts the application, so
 * the menu exists before the lookups.
 */
package cn.rongcloud.rce.kit.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import io.rong.imkit.MessageItemLongClickAction;
import io.rong.imkit.MessageItemLongClickActionManager;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import io.rong.message.ImageMessage;

/** The long-press menu ProviderConfig.init builds at the app's start: which actions a message offers. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MessageActionsTest {

    private final AppDriver driver = new AppDriver();

    /**
     * Collects the titles in the order the manager returns them, so assertEquals on the list
     * checks the order as well.
     */
    private List<String> actions(Context context, Message message) {
        List<String> titles = new ArrayList<>();
        for (MessageItemLongClickAction action : MessageItemLongClickActionManager.getInstance()
                .getMessageItemLongClickActions(new UiMessage(message))) {
            titles.add(action.getTitle(context));
        }
        return titles;
    }

    /**
     * Sets the direction to RECEIVE, the status to SENT and the sent time to now; the sender is
     * the chat's target, as in a one-to-one chat.
     */
    private static Message received(io.rong.imlib.model.MessageContent content) {
        Message message = Message.obtain("MDEP0002", Conversation.ConversationType.PRIVATE, content);
        message.setSenderUserId("MDEP0002");
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setSentStatus(Message.SentStatus.SENT);
        message.setSentTime(System.currentTimeMillis());
        return message;
    }

    @Test
    public void receivedMessagesOfferTheActionsOfTheirType() {
        AppDriver.startServers();
        Context app = driver.app();
        List<String> text = actions(app, received(TextMessage.obtain("周五发版")));
        // Exact list and order for a received text: copy, reference, forward, favorite, delete,
        // handle later.
        assertEquals(Arrays.asList(app.getString(R.string.rce_copy_message),
                app.getString(R.string.comm_dialog_item_message_reference), app.getString(R.string.rce_forward_message),
                app.getString(R.string.rce_favorite_message), app.getString(R.string.rc_dialog_item_message_delete),
                app.getString(R.string.comm_dialog_item_message_handle_delay)), text);
        // a picture is not copied; it can be added to the stickers instead
        List<String> image = actions(app, received(ImageMessage.obtain(Uri.parse("file:///t.jpg"), Uri.parse("file:///i.jpg"))));
        // For an image the sticker action leads the list.
        assertEquals(app.getString(R.string.comm_dialog_item_message_add_emotion), image.get(0));
        assertFalse(image.contains(app.getString(R.string.rce_copy_message)));
    }
}
