/*
 * Delivers a link-card message into a private chat, opens the link list from the chat's settings
 * and clicks the link, expecting a started intent whose web_url extra is the link. It then goes
 * back twice to the chat and delivers a text holding a URL whose last path segment is a run of
 * mobile-number digits. Clicking that span must start an intent whose URI contains the whole URL.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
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
import cn.rongcloud.rce.kit.R;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;
import standin.appserver.AppServer;

/** A link card shared in a chat is listed in the chat's links, from its settings, and opens from there. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ChatLinksJobTest {

    /**
     * The same value serves as the card's ogUrl and content, the text matched in the list, and the
     * expected web_url of the opened intent.
     */
    private static final String LINK = "https://docs.example.test/q3-report";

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
    public void aSharedLinkIsListedAndOpens() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "SK:OgUrlMsg", "{\"ogTitle\":\"三季度报告\",\"ogContent\":\"经营数据\",\"ogUrl\":\""
                + LINK + "\",\"content\":\"" + LINK + "\",\"urlType\":\"\"}");
        driver.waitFor("the card", () -> Chats.last(chat) != null);
        driver.click(driver.view(chat, R.id.ibtn_more));
        PrivateChatDetailActivity detail = driver.follow(PrivateChatDetailActivity.class);
        driver.click(driver.view(detail, R.id.itv_msg_org_url));
        HistoryOgUrlListActivity links = driver.follow(HistoryOgUrlListActivity.class);
        driver.waitFor("the link listed", () -> Chats.findText(links.getWindow().getDecorView(), LINK) != null);
        driver.click(Chats.findText(links.getWindow().getDecorView(), LINK));
        // A single-slot array lets the polling lambda keep the intent it pulled from the driver.
        Intent[] page = new Intent[1];
        driver.waitFor("the link's page", () -> (page[0] = driver.nextStarted()) != null);
        assertEquals(LINK, page[0].getStringExtra("web_url"));

        // a link in a text whose path holds a mobile number's digits opens its page, not the phone number's dialog
        String staffLink = "https://docs.example.test/staff/13912345678";
        // back() returns the activity now on top, so these two checks confirm the stack unwinds to
        // the settings screen first, then to the chat.
        assertEquals(detail, driver.back());
        assertEquals(chat, driver.back());
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"名片见 " + staffLink + "\"}");
        driver.waitFor("the text", () -> Chats.last(chat).getContent() instanceof TextMessage);
        // clickSpan clicks the span for staffLink inside the row's text view, found by its full
        // text. If the digits were linked as a phone number instead, the started intent would not
        // contain the URL and the assertion fails.
        driver.clickSpan(Chats.findText(Chats.rowView(chat, Chats.last(chat)), "名片见 " + staffLink), staffLink);
        Intent opened = driver.nextStarted();
        assertTrue(String.valueOf(opened), opened != null && opened.toUri(0).contains(staffLink));
    }
}
