package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
import cn.rongcloud.rce.kit.ui.chat.publicService.PublicServiceMergeActivity;
import cn.rongcloud.rce.kit.ui.chat.publicService.PublicServiceSearchActivity;
import cn.rongcloud.search.SearchBarView;
import standin.appserver.PublicServiceApi;
import io.rong.imlib.model.Conversation;

/**
 * The public-service search: from the accounts' list (the conversation list's gathered row of a followed account's message), the search finds an account the user does not follow (so not in the
 * local list) on the server by a word of its name; its row opens the account's chat. (The profile opens from an
 * account's message in its chat: PublicServiceJobTest.)
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PublicServiceSearchJobTest {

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
    public void theSearchFindsAnAccountAndOpensItsChat() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        driver.message(PublicServiceApi.sendAs("ps1", "RC:TxtMsg", "{\"content\":\"本周动态\"}"));
        driver.waitFor("the gathered row", () -> driver.texts(main).contains("应用消息"));
        driver.clickText(main, "应用消息");
        PublicServiceMergeActivity accounts = driver.follow(PublicServiceMergeActivity.class);
        driver.click(driver.view(accounts, R.id.lly_actionbar_search));
        PublicServiceSearchActivity search = driver.follow(PublicServiceSearchActivity.class);
        EditText field = ((SearchBarView) driver.view(search, R.id.search_bar)).getEditText();
        driver.type(field, "福利");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        driver.waitFor("the found account", () -> driver.texts(search).contains("员工福利"));
        driver.clickText(search, "员工福利");
        ChatActivity chat = driver.follow(ChatActivity.class);
        driver.waitFor("the account's chat", () -> "ps2".equals(Chats.extension(chat).getTargetId())
                && driver.texts(chat).contains("员工福利"));
        assertEquals(Conversation.ConversationType.APP_PUBLIC_SERVICE, chat.getConversationType());
    }
}
