/*
 * Checks the group read-receipt flow. Another member's message makes the group's row appear; the
 * user opens it and sends a reply, whose row shows 0 readers. After that member reads the group on
 * the server, the count becomes 1. Tapping the count opens the receipt detail page, which starts
 * on the unread tab and is switched to the read tab.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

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
import standin.appserver.AppServer;
import standin.im.ImServer;

/** A message sent in a group asks for read receipts; its row counts the readers, and its page lists them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ReadReceiptJobTest {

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
    public void aGroupMessageShowsWhoReadIt() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        // Waits until MDEP0001, the user logged in with Chats.MOBILE, is connected before any
        // message is sent.
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(ImServer.connectedUserId()));
        // Type 3 is the group type used for g1; this incoming message is what puts the group's row
        // in the list.
        AppServer.sendAs("MDEP0002", 3, "g1", "RC:TxtMsg", "{\"content\":\"三点评审\"}");
        driver.waitFor("the group's row", () -> driver.texts(main).contains("移动开发群"));
        driver.clickText(main, "移动开发群");
        ChatActivity chat = driver.follow(ChatActivity.class);
        driver.waitFor("the group's message", () -> driver.texts(chat).contains("三点评审"));
        driver.type(Chats.extension(chat).getInputEditText(), "收到");
        driver.clickText(chat, driver.app().getString(R.string.rce_send));
        // The reply is the user's own group message, so its row shows a reader count that starts
        // at zero.
        driver.waitFor("no reader yet", () -> driver.texts(chat).contains("0人已读"));
        // The returned 1 is asserted before waiting, so a read that fails on the server stops the
        // test here instead of at the wait below.
        assertEquals(1, ImServer.readGroup("MDEP0002", "g1")); // 李娜 reads the group on her phone
        driver.waitFor("one reader", () -> driver.texts(chat).contains("1人已读"));
        driver.clickText(chat, "1人已读");
        ReadReceiptDetailActivity detail = driver.follow(ReadReceiptDetailActivity.class);
        driver.waitFor("the members", () -> driver.texts(detail).contains("王强")); // the unread tab first
        // The read tab's label is the string resource, a space and the count, here 1; the check
        // below requires 王强 to be gone, which shows the list switched tabs.
        driver.clickText(detail, driver.app().getString(R.string.rce_read_receipt_private_read) + " 1");
        driver.waitFor("李娜 among the readers", () -> driver.texts(detail).contains("李娜")
                && !driver.texts(detail).contains("王强"));
    }
}
