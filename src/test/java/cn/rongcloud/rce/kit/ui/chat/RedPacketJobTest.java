/*
 * Walks the red-packet flow in group g1. With the pay permission saved and a wallet bound, the
 * plugin starts a web page whose URL targets the group. A packet sent by MDEP0002 is then tapped
 * in the chat and opened in its dialog, and the next started page must be that packet's detail.
 * The server must record the user's claim, and the packet's state must be stored locally under the
 * message's id.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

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
import cn.rongcloud.rce.kit.ui.plugin.SendRedPacketPlugin;
import cn.rongcloud.rce.kit.ui.redPacket.RedPacketTask;
import io.rong.imkit.message.RedPacketMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.redpacket.PayErrorCode;
import io.rong.imlib.model.Conversation;
import standin.appserver.ChatApi;

/**
 * In a group chat the red-packet entry opens the wallet's pay page for the group; a packet a colleague
 * paid is grabbed and opened through the server, and its detail page opens.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class RedPacketJobTest {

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

    /**
     * Polls driver.nextStarted() until it returns an intent; the one-element array holds the value
     * because a lambda can only capture effectively final locals.
     */
    private Intent nextPage() {
        Intent[] next = new Intent[1];
        driver.waitFor("a web page", () -> (next[0] = driver.nextStarted()) != null);
        return next[0];
    }

    @Test
    public void aPacketIsPaidOnTheWalletPageAndOpened() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        // The g:qifupay permission is saved before the chat opens; the callback ignores its
        // result.
        UniformAuth.getInstance().saveUniformPermissions(Collections.singletonList("g:qifupay"), (type, state) -> { });
        // The wallet is bound on the server before any packet arrives; without this, opening a
        // packet ends at a bind prompt, as RedPacketUnboundJobTest shows.
        ChatApi.bindWallet("MDEP0001");
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.GROUP, "g1");
        Chats.plugin(driver, chat, SendRedPacketPlugin.class);
        String pay = nextPage().getStringExtra("web_url");
        // The URL must carry the group id, type 3 and a count of 3; the URL itself is the failure
        // message.
        assertTrue(pay, pay.contains("/fund/send?targetId=g1&conversationType=3&count=3"));

        // The returned code is used both to build the expected detail URL and to look up the
        // claim.
        String code = ChatApi.sendRedPacket("MDEP0002", 3, "g1", 3, 3, "3.00", "周五快乐");
        driver.waitFor("the packet in the chat", () -> Chats.last(chat) != null && Chats.last(chat).getContent() instanceof RedPacketMessage);
        UiMessage packet = Chats.last(chat);
        driver.click(Chats.rowView(chat, packet).findViewById(R.id.rly_redpacked_content));
        driver.click(driver.dialogView(R.id.iv_open));
        assertTrue(nextPage().getStringExtra("web_url").contains("/fund/detail/" + code + "?customTheme=false&isReceived=1"));
        // The claim is read from the server by packet code and user, as a two-decimal amount
        // string.
        assertEquals("1.00", ChatApi.claimedBy(code, "MDEP0001"));

        // the row's state is kept for the message
        assertEquals(PayErrorCode.RED_PACKET_ALREADY_CLAIMED, RedPacketTask.Companion.getInstance().getRedPacketDetailInfoFromDB(packet.getUId()));
    }
}
