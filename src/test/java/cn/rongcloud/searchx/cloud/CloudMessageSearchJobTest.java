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

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.searchx.SearchCenterActivity;
import standin.appserver.AppServer;
import standin.im.ImServer;

/**
 * Job 14: from the global search, the cloud row (under the local matches) opens the cloud message search on the latest conversation; it
 * finds on the server a message this device never received, and only that conversation's.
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
    public void cloudSearchFindsAMessageSentWhileOffline() {
        // sent before this device logs in: only the server holds them
        assertNull(AppServer.sendAs("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"季度周报已上传\"}"));
        AppServer.sendAs("u3", 1, "u1", "RC:TxtMsg", "{\"content\":\"王强的周报\"}");
        Activity main = driver.loginToMain("13800000001");
        driver.waitFor("the IM connection", () -> "u1".equals(ImServer.connectedUserId()));
        AppServer.sendAs("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"周报收到了吗\"}");
        driver.waitFor("the conversation", () -> driver.texts(main).contains("李娜"));

        driver.click(driver.view(main, R.id.main_search));
        Activity search = driver.follow(SearchCenterActivity.class);
        EditText field = driver.view(search, R.id.et_search);
        driver.type(field, "周报");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        driver.waitFor("the cloud row", () -> driver.texts(search).contains("搜索云端聊天记录"));
        driver.clickText(search, "搜索云端聊天记录");

        Activity cloud = driver.follow(CloudSearchCenterActivity.class);
        TextView conversation = driver.view(cloud, R.id.tv_select_conversation);
        driver.waitFor("the latest conversation", () -> "李娜".contentEquals(conversation.getText()));
        EditText cloudField = ((cn.rongcloud.search.SearchBarView) driver.view(cloud, R.id.search_bar)).getEditText();
        driver.type(cloudField, "周报");
        cloudField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        driver.waitFor("the found message", () -> driver.texts(cloud).contains("季度周报已上传"));
        assertFalse(driver.texts(cloud).toString(), driver.texts(cloud).contains("王强的周报"));
    }
}
