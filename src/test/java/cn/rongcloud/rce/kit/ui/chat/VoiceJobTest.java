/*
 * Has MDEP0002 send two voice messages to the logged-in user, with their texts and durations of 3
 * and 2. Tapping the first plays it and marks it listened; the test then waits for playback to
 * move on to the second, unheard one and then stop. With chat:asr granted before login, the first
 * turns into its text from the 转文字 menu. The second, after its file is deleted, gets a toast
 * instead.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Conversation;
import io.rong.message.VoiceMessage;
import standin.appserver.AppServer;
import standin.appserver.ChatApi;

/** A voice message received plays on a tap (and is then heard), and is turned into text from its menu. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class VoiceJobTest {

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
    public void voiceMessagePlaysAndTurnsIntoText() {
        // The chat:asr permission is granted before login, so the session starts with it.
        AppServer.grantPermission("chat:asr");
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        // The arguments after the target are the recording's text and its duration in seconds; the
        // duration 3 shows on the row as 3".
        ChatApi.sendVoice("MDEP0002", 1, "MDEP0001", "明天上午十点开会", 3);
        ChatApi.sendVoice("MDEP0002", 1, "MDEP0001", "带上电脑", 2);
        // Exactly two rows: row 0 is the 3-second recording and the last row is the 2-second one.
        driver.waitFor("the voice messages", () -> Chats.rows(chat).size() == 2);
        UiMessage voice = Chats.rows(chat).get(0);
        Chats.rowView(chat, voice);
        // The duration label 3" picks out the first recording's row.
        driver.clickText(chat, "3\"");
        // Playback starts at once: the player's current URI must be the first message's.
        assertEquals(((VoiceMessage) voice.getContent()).getUri(), AudioPlayManager.getInstance().getPlayingUri());
        assertTrue(voice.getMessage().getReceivedStatus().isListened());
        // when it ends, the next one not heard yet plays
        VoiceMessage next = (VoiceMessage) Chats.last(chat).getContent();
        // The second message has not been heard yet, so playback moves on to it when the first
        // ends.
        driver.waitFor("the next recording", () -> next.getUri().equals(AudioPlayManager.getInstance().getPlayingUri()));
        // Playback stops after the second, since no unheard recording is left.
        driver.waitFor("the end of the recordings", () -> !AudioPlayManager.getInstance().isPlaying());

        Chats.menu(driver, chat, Chats.rows(chat).get(0), "转文字");
        driver.waitFor("the text of the recording", () -> driver.texts(chat).contains("明天上午十点开会"));
        // a recording whose file is gone (the app's cache was cleared) is not sent to be heard: the app says so
        assertTrue(new File(next.getUri().getPath()).delete());
        Chats.menu(driver, chat, Chats.last(chat), "转文字");
        // Checked right after the menu action, with no wait.
        assertEquals("转文字请求参数为空", driver.lastToast());
    }
}
