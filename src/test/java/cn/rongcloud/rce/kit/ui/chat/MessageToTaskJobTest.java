/*
 * Grants the task permission on the app server, receives a text in a private chat and long-presses
 * it. It then enters multi-select and picks the to-task action. Finally it checks the URL that the
 * task screen's WebView loads. That URL must carry the chosen message's uid and end in the task
 * edit path.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.task.TaskActivity;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;

/** With the task tab granted, messages chosen in a chat become a task on the task editor. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MessageToTaskJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        // The grant is made in setUp, so it is on the server before the test logs in.
        AppServer.grantPermission("task");
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void chosenMessagesOpenTheTaskEditor() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        String uid = AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"周五前交方案\"}");
        driver.message(uid);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        driver.waitFor("the message", () -> driver.texts(chat).contains("周五前交方案"));
        driver.longClickText(chat, "周五前交方案");
        driver.clickText(chat, "多选");
        driver.clickText(chat, "转任务");
        TaskActivity task = driver.follow(TaskActivity.class);
        android.webkit.WebView page = Chats.find(task.getWindow().getDecorView(), android.webkit.WebView.class);
        // The WebView shadow records the last URL it was asked to load, and polling it waits for
        // the editor page to be requested.
        driver.waitFor("the task editor", () -> shadowOf(page).getLastLoadedUrl() != null);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // The uid returned by sendAs links the task back to the chosen message.
        assertEquals(uid, url.getQueryParameter("messageUId"));
        assertTrue(url.toString(), url.getPath().endsWith("discover/task/edit"));
    }
}
