package cn.rongcloud.searchx.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.group.ConversationMessageSearchActivity;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.chat.PrivateChatDetailActivity;
import cn.rongcloud.search.SearchBarView;
import cn.rongcloud.searchx.SearchCenterActivity;
import standin.appserver.AppServer;
import standin.im.ImServer;

/**
 * From the global search, the cloud row (under the local matches) opens the cloud message search on the latest conversation; it
 * finds on the server a message this device never received, and only that conversation's. A chat's own search ends
 * in the same cloud row, which opens the cloud search on that chat.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CloudMessageSearchJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        AppServer.grantPermission("g:cloud:search");
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void cloudSearchFindsAMessageSentWhileOffline() throws InterruptedException {
        // sent before this device logs in: only the server holds them
        assertNull(AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"季度周报已上传\"}"));
        AppServer.sendAs("MDEP0003", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"王强的周报\"}");
        Activity main = driver.loginToMain("13800000001");
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(ImServer.connectedUserId()));
        AppServer.sendAs("MDEP0003", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"周报明天交\"}");
        driver.waitFor("his conversation", () -> driver.texts(main).contains("王强"));
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"周报收到了吗\"}"); // the latest
        driver.waitFor("her conversation", () -> driver.texts(main).contains("李娜"));

        driver.click(driver.view(main, R.id.main_search));
        Activity search = driver.follow(SearchCenterActivity.class);
        Activity cloud = searchTheCloud(search, driver.view(search, R.id.et_search), "李娜", "季度周报已上传", "王强的周报");
        for (int i = 0; i < 5 && driver.back() != main; i++) {
            // back to the list: the search's first presses leave its results
        }

        // a chat's own search (its settings, 查找聊天记录) ends in the same cloud row, on that chat
        Thread.sleep(1000); // as a user takes: the list drops a tap within 800 ms of the last one
        driver.clickText(main, "王强");
        Activity chat = driver.follow(ChatActivity.class);
        driver.click(driver.view(chat, R.id.ibtn_more));
        Activity detail = driver.follow(PrivateChatDetailActivity.class);
        driver.click(driver.view(detail, R.id.litv_msg_search));
        Activity chatSearch = driver.follow(ConversationMessageSearchActivity.class);
        searchTheCloud(chatSearch, ((SearchBarView) driver.view(chatSearch, R.id.search_bar)).getEditText(), "王强",
                "王强的周报", "季度周报已上传");
    }

    /** Types the word, taps the cloud row under the matches; the cloud search opens on the chat and finds its message only. */
    private Activity searchTheCloud(Activity search, EditText field, String chat, String found, String other) {
        driver.type(field, "周报");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        driver.waitFor("the cloud row", () -> driver.texts(search).contains("搜索云端聊天记录"));
        driver.clickText(search, "搜索云端聊天记录");

        Activity cloud = driver.follow(CloudSearchCenterActivity.class);
        TextView conversation = driver.view(cloud, R.id.tv_select_conversation);
        driver.waitFor("the conversation", () -> chat.contentEquals(conversation.getText()));
        EditText cloudField = ((SearchBarView) driver.view(cloud, R.id.search_bar)).getEditText();
        driver.type(cloudField, "周报");
        cloudField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        driver.waitFor("the found message", () -> driver.texts(cloud).contains(found));
        assertFalse(driver.texts(cloud).toString(), driver.texts(cloud).contains(other));
        return cloud;
    }
}
