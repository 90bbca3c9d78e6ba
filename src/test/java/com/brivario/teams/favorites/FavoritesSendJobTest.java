/*
 * Saves a text favorite and opens a private chat with MDEP0003 from the returned activity. The
 * chat extension's favorites plugin is clicked to reach the favorites list. The test picks the
 * first entry, confirms the dialog, then polls the IM client's history of that chat for a text
 * message with the saved content. The save helper is shared with the other favorites tests, and
 * the AppDriver is closed after each test.
 */
package com.brivario.teams.favorites;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import com.brivario.teams.favorites.activity.FavoritesListActivity;
import com.brivario.teams.favorites.plugin.FavoritesPlugin;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/** A favorite picked from the chat's favorites button is sent into the chat. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FavoritesSendJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void pickedFavoriteIsSentIntoTheChat() {
        Activity main = FavoritesJobTest.save(driver, "周五发版");
        RouteUtils.routeToConversationActivity(main, Conversation.ConversationType.PRIVATE, "MDEP0003");
        ChatActivity chat = driver.follow(ChatActivity.class);
        RongExtension extension = chat.findViewById(io.rong.imkit.R.id.rc_extension);
        // The plugin's onClick takes a fragment, and the chat activity's first fragment is passed
        // as it.
        Fragment fragment = chat.getSupportFragmentManager().getFragments().get(0);
        // Every registered plugin is checked, and only a FavoritesPlugin is clicked; the index
        // passed is always 0, not the plugin's position.
        for (IPluginModule plugin : extension.getPluginModules()) {
            if (plugin instanceof FavoritesPlugin) {
                plugin.onClick(fragment, extension, 0);
            }
        }
        FavoritesListActivity list = driver.follow(FavoritesListActivity.class);
        driver.waitFor("the favorite in the list", () -> driver.texts(list).contains("周五发版"));
        // Only one favorite was saved, so the first row is the one to send; the dialog's OK button
        // then confirms the send.
        driver.click(((RecyclerView) driver.view(list, R.id.recycler_view_favorites_list)).getChildAt(0));
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        // A one-element array lets the anonymous callback set a result the lambda can read, since
        // captured locals must be effectively final.
        boolean[] sent = new boolean[1];
        driver.waitFor("the favorite sent to MDEP0003", () -> {
            // Each poll requests up to 10 messages of the private conversation with MDEP0003.
            RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, "MDEP0003", -1, 10,
                    new RongIMClient.ResultCallback<List<Message>>() {
                        @Override
                        public void onSuccess(List<Message> messages) {
                            for (Message m : messages) {
                                // The OR-assignment keeps the flag true once any message matches,
                                // so later non-matching messages or polls cannot clear it.
                                sent[0] |= m.getContent() instanceof TextMessage
                                        && "周五发版".equals(((TextMessage) m.getContent()).getContent());
                            }
                        }

                        // An error leaves the flag unchanged, so the wait just polls again.
                        @Override
                        public void onError(RongIMClient.ErrorCode e) {
                        }
                    });
            // idle is called so that a queued callback can run before the flag is read.
            driver.idle();
            return sent[0];
        });
        // The flag is asserted once more after the wait, so the result is also reported as an
        // assertion.
        assertTrue(sent[0]);
    }
}
