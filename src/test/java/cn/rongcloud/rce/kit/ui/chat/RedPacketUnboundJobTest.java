/*
 * Checks that a user without a bound wallet gets nothing from a packet. MDEP0002 sends one to
 * group g1, and tapping it brings up a dialog with the expected prompt text. Confirming that
 * dialog must not produce the success toast, and the server must hold no claim for the user.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;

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
import io.rong.imkit.message.RedPacketMessage;
import io.rong.imlib.model.Conversation;
import standin.appserver.ChatApi;

/**
 * A user whose wallet has no payment account bound (the stand-in's start) can't open a packet;
 * the app asks to bind one, and binding needs the payment app, which this device lacks, so nothing is bound or paid
 * out.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class RedPacketUnboundJobTest {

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
    public void anUnboundWalletIsAskedToBindAndGetsNothing() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.GROUP, "g1");
        // Unlike RedPacketJobTest, no wallet is bound and no pay permission is saved before the
        // packet arrives.
        String code = ChatApi.sendRedPacket("MDEP0002", 3, "g1", 3, 3, "3.00", "周五快乐");
        driver.waitFor("the packet in the chat", () -> Chats.last(chat) != null && Chats.last(chat).getContent() instanceof RedPacketMessage);
        driver.click(Chats.rowView(chat, Chats.last(chat)).findViewById(R.id.rly_redpacked_content));
        // Waits for a dialog, then requires its decor view to hold the prompt's text, so an
        // unrelated dialog does not pass.
        driver.waitFor("the bind prompt", () -> driver.dialog() != null
                && AppDriver.findText(driver.dialog().getWindow().getDecorView(), "未安装支付宝") != null);
        Dialog prompt = driver.dialog();
        driver.click(prompt.findViewById(R.id.popup_dialog_button_ok));
        // Idling lets the OK click's work run before the toast and the claim are read.
        driver.idle();

        // Only the success toast is excluded; any other toast, or none, passes.
        assertNotEquals("绑定成功", driver.lastToast());
        // Null means the server recorded no claim by this user for this code.
        assertNull(ChatApi.claimedBy(code, "MDEP0001"));
    }
}
