/*
 * Runs sharing into a chat from end to end. The test logs in, grants all-files access through the
 * shadows and waits until the IM server reports MDEP0001 connected. The server then delivers one
 * message from MDEP0002, so a recent chat exists. An ACTION_SEND text intent opens
 * SharedToTeamsActivity, where the test picks the chat by its shown name and confirms the dialog.
 * Finally it polls the local history of the MDEP0002 private chat until the newest message is an
 * outgoing, sent one, and checks its text.
 */
package cn.rongcloud.rce.kit.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import standin.appserver.AppServer;

/** Text another app shares is sent, after the user picks a recent chat and confirms, into that chat. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ShareIntoChatJobTest {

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
    public void sharedTextIsSentToThePickedChat() {
        driver.loginToMain("13800000001");
        // the user has given the app access to all files, which sharing into it asks for
        ShadowEnvironment.addExternalDir("emulated/0");
        shadowOf(driver.app()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Besides the permission, the app-op is set to allowed, because all-files access is read
        // through app ops.
        shadowOf(driver.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), driver.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The incoming message below reaches the app only over an open connection, so the test
        // first waits for the IM server to see the user.
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        // This message makes MDEP0002 a recent chat that the picker can list.
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"你好\"}");
        driver.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "周报链接"));
        Activity share = driver.follow(SharedToTeamsActivity.class);
        driver.waitFor("the recent chats", () -> driver.texts(share).contains("李娜"));
        driver.clickText(share, "李娜");
        driver.click(driver.dialogView(R.id.share_ok));
        // A one-element array lets the anonymous callback store the message that the polling
        // lambda then reads.
        Message[] last = new Message[1];
        driver.waitFor("the text sent", () -> {
            // Asks for a single message; the callback keeps it, or null when the list is empty.
            RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, "MDEP0002", -1, 1,
                    new RongIMClient.ResultCallback<List<Message>>() {
                        @Override
                        public void onSuccess(List<Message> messages) {
                            last[0] = messages.isEmpty() ? null : messages.get(0);
                        }

                        // Errors are ignored, and the poll simply tries again.
                        @Override
                        public void onError(RongIMClient.ErrorCode e) {
                        }
                    });
            // Idling lets the callback run on the paused main looper before the check.
            driver.idle();
            // A received message, or one still being sent, does not end the wait.
            return last[0] != null && last[0].getMessageDirection() == Message.MessageDirection.SEND
                    && last[0].getSentStatus() == Message.SentStatus.SENT;
        });
        assertEquals("周报链接", ((TextMessage) last[0].getContent()).getContent());
    }
}
