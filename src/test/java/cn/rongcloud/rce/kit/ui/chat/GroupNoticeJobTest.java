/*
 * Opens group g1, has the server publish a notice as another member and waits for the banner text.
 * It then taps the banner and follows to the notice screen. The banner view is captured during the
 * wait, so its visibility can be checked after the notice screen shows the notice.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.group.GroupNoticeActivity;
import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imlib.model.Conversation;
import standin.appserver.ChatApi;

/**
 * A notice another member publishes shows as a banner over the group chat; opening it shows the notice, and
 * a notice kept on top until read then leaves the chat.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupNoticeJobTest {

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
    public void aPublishedNoticeShowsOverTheChatUntilRead() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.GROUP, "g1");
        ChatApi.publishGroupNotice("MDEP0002", "g1", "本周五下午全员发版", 1);
        TextView[] banner = new TextView[1];
        // The one-slot array keeps the banner text found here, so the later checks use that same
        // view.
        driver.waitFor("the banner", () -> (banner[0] = Chats.findText(chat.getWindow().getDecorView(), "本周五下午全员发版")) != null);
        Chats.clickText(driver, chat.getWindow().getDecorView(), "本周五下午全员发版");
        Activity notice = driver.follow(GroupNoticeActivity.class);
        driver.waitFor("the notice", () -> Chats.findText(notice.getWindow().getDecorView(), "本周五下午全员发版") != null);
        // The wait is on the text not being shown, and then its parent must be GONE. So the whole
        // banner container leaves the layout, not just the label.
        driver.waitFor("the banner gone", () -> !banner[0].isShown());
        assertEquals(View.GONE, ((View) banner[0].getParent()).getVisibility());
    }
}
