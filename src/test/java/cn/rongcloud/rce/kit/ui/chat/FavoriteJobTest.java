/*
 * Receives a text in a private chat and saves it through the long-press menu, then waits for the
 * success toast. It then opens the favourites list from the chat plugin, taps the saved entry and
 * confirms the send dialog. The received row is kept so that the final wait passes only for a
 * newer message that is outgoing and sent.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;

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
import com.brivario.teams.favorites.activity.FavoritesListActivity;
import com.brivario.teams.favorites.plugin.FavoritesPlugin;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import standin.appserver.AppServer;

/**
 * A received message is saved to favourites from its long-press menu; the chat's favourites entry
 * then lists it and sends it into the chat.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FavoriteJobTest {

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
    public void aSavedMessageIsSentFromTheFavourites() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"周五下午三点评审\"}");
        driver.waitFor("the message", () -> Chats.last(chat) != null && Chats.last(chat).getContent() instanceof TextMessage);
        UiMessage received = Chats.last(chat);
        // The menu entry is matched by its localised label from resources, so a change in wording
        // keeps the test in step.
        Chats.menu(driver, chat, received, chat.getString(R.string.rce_favorite_message));
        // The toast is the only sign here that the save finished, so it is compared with the
        // success string before the list is opened.
        driver.waitFor("saved", () -> chat.getString(R.string.rce_favorites_message_success).equals(driver.lastToast()));

        Chats.plugin(driver, chat, FavoritesPlugin.class);
        Activity favorites = driver.follow(FavoritesListActivity.class);
        driver.waitFor("the favourite listed", () -> Chats.findText(favorites.getWindow().getDecorView(), "周五下午三点评审") != null);
        Chats.clickText(driver, favorites.getWindow().getDecorView(), "周五下午三点评审");
        // Tapping a favourite asks for confirmation, and the dialog's OK button is what sends it
        // into the chat.
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        // The SEND direction and the reference inequality keep the received message, which has the
        // same text, from matching.
        driver.waitFor("the favourite sent", () -> Chats.last(chat) != received
                && Chats.last(chat).getMessageDirection() == Message.MessageDirection.SEND
                && Chats.last(chat).getMessage().getSentStatus() == Message.SentStatus.SENT);
        assertEquals("周五下午三点评审", ((TextMessage) Chats.last(chat).getContent()).getContent());
    }
}
