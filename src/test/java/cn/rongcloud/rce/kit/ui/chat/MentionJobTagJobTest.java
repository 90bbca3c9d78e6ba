/*
 * Delivers a group text as the colleague and taps the portrait in his row to open his profile,
 * then waits for the tag text. It then closes the profile, types @ in the chat input and checks
 * the tag inside that member's row of the mention list.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import io.rong.imlib.model.Conversation;
import standin.im.ImServer;

/**
 * A colleague's approved job tag (held on the server) shows on his profile, opened from his portrait in a
 * group chat; "@" typed in that chat then opens the members to mention, whose row for him shows the tag too.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MentionJobTagJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void aMembersJobTagShowsOnHisProfileAndInTheMentionList() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.GROUP, "g1");
        // The returned uid is matched in the wait, so the portrait clicked is on this delivered
        // row.
        String uid = ImServer.deliver("MDEP0003", 3, "g1", "RC:TxtMsg", "{\"content\":\"明天发版\"}");
        driver.waitFor("王强's message", () -> Chats.last(chat) != null && uid.equals(Chats.last(chat).getUId()));
        driver.click(Chats.find(Chats.rowView(chat, Chats.last(chat)), ImageView.class)); // his portrait
        UserDetailActivity profile = driver.follow(UserDetailActivity.class);
        // The tag comes from the server, so it is awaited rather than asserted once.
        driver.waitFor("the tag on his profile", () -> driver.texts(profile).contains("Android 开发"));
        // Finishing the profile returns to the chat, so its input can be typed into.
        profile.finish();
        driver.type((EditText) driver.view(chat, io.rong.imkit.R.id.rc_edit_text), "@");
        ChatMentionActivity mention = driver.follow(ChatMentionActivity.class);
        driver.waitFor("the members", () -> driver.texts(mention).contains("王强"));
        // The row is the name text's parent, so the tag is searched only within that member's row
        // and not elsewhere in the list.
        View row = (View) AppDriver.findText(driver.view(mention, R.id.rce_mention_list), "王强").getParent();
        driver.waitFor("the tag in his row", () -> AppDriver.findText(row, "Android 开发") != null);
    }
}
