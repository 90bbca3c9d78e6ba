/*
 * Checks the round trip between the kit and the IM SDK over one private conversation with
 * MDEP0002. The test logs in and waits for the CONNECTED status. It sends a text through IMCenter
 * and collects the message from the send callback, then reads the history. After the app server
 * injects a reply, it reads the history and the conversation list again. history and conversation
 * each start an asynchronous SDK query whose callback copies results into a list, and they idle
 * the driver so the callback has run before returning. tearDown closes the driver and stops the
 * app server.
 */
package io.rong.imkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import standin.appserver.AppServer;

/**
 * The login connects the kit to the IM SDK; a text sent through the kit is in the history and heads the
 * conversation list; a message from the other user arrives and raises the conversation's unread count.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ImRoundTripTest {

    private static final Conversation.ConversationType PRIVATE = Conversation.ConversationType.PRIVATE;
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        AppServer.stop();
    }

    @Test
    public void sendReceiveAndUnread() {
        AppDriver.startServers();
        driver.loginToMain("13800000001");
        driver.waitFor("the connection", () -> RongIM.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);

        // Only onSuccess fills this list, so a failed send shows up as the wait below never being
        // met.
        List<Message> sent = new ArrayList<>();
        IMCenter.getInstance().sendMessage(PRIVATE, "MDEP0002", TextMessage.obtain("你好"), null, null,
                new IRongCallback.ISendMessageCallback() {
                    public void onAttached(Message message) {
                    }

                    public void onSuccess(Message message) {
                        sent.add(message);
                    }

                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    }
                });
        driver.waitFor("the text to be sent", () -> !sent.isEmpty());
        assertEquals(Message.SentStatus.SENT, sent.get(0).getSentStatus());
        // History comes newest first, so index 0 is the text just sent.
        assertEquals("你好", ((TextMessage) history().get(0).getContent()).getContent());

        // The reply goes from MDEP0002 to the logged-in MDEP0001 as a plain text message body.
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"收到\"}");
        // Two messages are expected: the sent text and the reply.
        driver.waitFor("the reply", () -> history().size() == 2);
        assertEquals("收到", ((TextMessage) history().get(0).getContent()).getContent());
        // Only the incoming reply counts as unread; the user's own sent text does not.
        assertEquals(1, conversation().getUnreadMessageCount());
        // The conversation's time moves to the newest message, which is no earlier than the sent
        // one.
        assertTrue(conversation().getSentTime() >= sent.get(0).getSentTime());
    }

    private List<Message> history() {
        List<Message> out = new ArrayList<>();
        // Asks for at most 10 messages; the callback fills out only when the driver idles.
        RongIM.getInstance().getHistoryMessages(PRIVATE, "MDEP0002", -1, 10, callback(out));
        // Runs pending work so the asynchronous callback has filled out before it is returned; an
        // error leaves the list empty.
        driver.idle();
        return out;
    }

    /** The MDEP0002 conversation as the kit lists the private conversations. */
    private Conversation conversation() {
        List<Conversation> out = new ArrayList<>();
        RongIM.getInstance().getConversationList(callback(out), PRIVATE);
        driver.idle();
        // Fails unless the first listed conversation is MDEP0002's.
        assertEquals("MDEP0002", out.get(0).getTargetId());
        return out.get(0);
    }

    /**
     * Builds a callback that appends a successful result to out, skips a null list and ignores
     * errors, so the caller sees an empty list on failure.
     */
    private static <T> RongIMClient.ResultCallback<List<T>> callback(List<T> out) {
        return new RongIMClient.ResultCallback<List<T>>() {
            public void onSuccess(List<T> list) {
                if (list != null) {
                    out.addAll(list);
                }
            }

            public void onError(RongIMClient.ErrorCode e) {
            }
        };
    }
}
