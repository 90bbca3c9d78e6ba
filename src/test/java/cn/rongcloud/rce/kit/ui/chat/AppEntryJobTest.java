/*
 * Grants the chat:appentry permission on the app server before login, opens a private chat and
 * waits for an app entry's label. It then clicks the entry and checks that the next started
 * intent's extras include the app's page path with a from=chat query.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;

/** With app entries allowed, a private chat shows the apps the server links to the person; one opens its page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppEntryJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        AppServer.grantPermission("chat:appentry");
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void anAppEntryOfTheChatOpensItsPage() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        driver.waitFor("the app entry", () -> driver.texts(chat).contains("考勤打卡"));
        // Drains the queue of started intents, so the one read after the click is the app page and
        // not an earlier screen the chat requested.
        while (driver.nextStarted() != null) {
            // screens the chat asked for before
        }
        driver.clickText(chat, "考勤打卡");
        // A one-element array lets the lambda store the intent it polled, since a lambda can
        // capture only effectively final locals.
        Intent[] page = new Intent[1];
        driver.waitFor("the app's page", () -> (page[0] = driver.nextStarted()) != null);
        assertTrue(String.valueOf(page[0].getExtras()),
                String.valueOf(page[0].getExtras()).contains("/microapp/attendance/index.html?from=chat"));
    }
}
