/*
 * Covers the doc plugin's create path and then its send path in one chat. openDocForm fills the
 * form, the doc is sent with editor rights, and the opened page and the doc card are checked. The
 * picker plugin then resends the same doc. openDocForm is static so CloudDocAuthJobTest can reuse
 * it. It needs a main activity already logged in through the same driver.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.brivario.teamslib.config.UniformAuth;

import java.util.Collections;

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
import cn.rongcloud.rce.kit.ui.plugin.RceCloudDocCreatePlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceCloudDocSendPlugin;
import cn.rongcloud.select.SelectCloudDocActivity;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import standin.appserver.ChatApi;

/**
 * A cloud doc created from a group chat is shared with the group as a doc card, and opens; found again in
 * the doc picker, it is sent once more.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CloudDocJobTest {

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
    public void aDocCreatedInTheChatIsSentToItAndOpens() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = openDocForm(driver, main);
        Dialog create = driver.dialog();
        ((CheckBox) create.findViewById(R.id.cb_sendto)).setChecked(true);
        // Picking the editable radio button turns the expected server record into editor instead
        // of reader.
        create.findViewById(R.id.rb_editable).performClick();
        driver.click(create.findViewById(R.id.btn_send));

        // A one-slot array lets the lambda below store the intent it finds, since a captured local
        // must be effectively final.
        Intent[] page = new Intent[1];
        driver.waitFor("the doc's page", () -> (page[0] = driver.nextStarted()) != null);
        assertEquals("newdoc editor group:g1", ChatApi.doc("周报模板"));
        // The card is checked only after it reports SENT, so its fields are those of the delivered
        // message. Its URL must equal the web_url extra handed to the page that opened.
        driver.waitFor("the doc card sent", () -> Chats.last(chat) != null
                && Chats.last(chat).getContent() instanceof OGUrlParserContentMessage
                && Chats.last(chat).getMessage().getSentStatus() == Message.SentStatus.SENT);
        OGUrlParserContentMessage card = (OGUrlParserContentMessage) Chats.last(chat).getContent();
        assertEquals("周报模板", card.getOgTitle());
        assertEquals(card.getOgUrl(), page[0].getStringExtra("web_url"));
        // The extra is JSON text, so the flag is matched as a substring, and the whole extra is
        // the failure message.
        assertTrue(card.getExtra(), card.getExtra().contains("\"isSupportDocSummary\":true"));

        // the doc picker finds the user's docs on the server, and picking this one sends it once more
        UiMessage first = Chats.last(chat);
        Chats.plugin(driver, chat, RceCloudDocSendPlugin.class);
        SelectCloudDocActivity picker = driver.follow(SelectCloudDocActivity.class);
        driver.waitFor("the doc found", () -> Chats.findText(picker.findViewById(R.id.container), "周报模板") != null);
        Chats.clickText(driver, picker.findViewById(R.id.container), "周报模板");
        // Reference inequality against first tells the resent card apart from the original one,
        // which would pass the same content and status checks.
        driver.waitFor("the picked doc sent", () -> Chats.last(chat) != first
                && Chats.last(chat).getContent() instanceof OGUrlParserContentMessage
                && Chats.last(chat).getMessage().getSentStatus() == Message.SentStatus.SENT);
        // Both cards point at the same URL, which shows the picked doc is the one created above.
        assertEquals(card.getOgUrl(), ((OGUrlParserContentMessage) Chats.last(chat).getContent()).getOgUrl());
    }

    /** With the doc right, group g1's doc plugin opens the new-doc form, and the title 周报模板 is typed; the chat. */
    static ChatActivity openDocForm(AppDriver driver, Activity main) {
        // The doc right is saved before the chat opens, so the chat is built with it already in
        // place. The result callback is ignored.
        UniformAuth.getInstance().saveUniformPermissions(Collections.singletonList(UniformAuth.PERMISSION_DOC), (type, state) -> { });
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.GROUP, "g1");
        Chats.plugin(driver, chat, RceCloudDocCreatePlugin.class);
        // Picks the doc type from the plugin's choice dialog by its localised label. That opens
        // the create dialog, which callers later get from driver.dialog().
        driver.clickInDialog(chat.getString(R.string.qf_txt_og_doc_create_type_doc));
        driver.type(driver.dialogView(R.id.et_doc_title), "周报模板");
        // Returns with the create dialog still open. Callers tick the send box and press send
        // themselves.
        return chat;
    }
}
