/*
 * Has the server deliver two file messages into a private chat, then walks from the chat to its
 * settings, the file list and the preview. The first file, a PDF served by the test server, only
 * needs its name shown in the preview. The second is uploaded with known bytes. One tap in its
 * preview downloads it, and a second tap on the same button starts a chooser. The chooser's
 * wrapped intent must carry a content: Uri that reads back exactly those bytes.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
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
import cn.rongcloud.rce.kit.R;
import io.rong.file.preview.BaseFilePreviewActivity;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;

import java.io.InputStream;

/**
 * A file sent in a chat is listed in the chat's files, from its settings, and opens in the file preview; one the preview
 * can't show is downloaded there and handed to an app of the device.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ChatFilesJobTest {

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
    public void aSentFileIsListedAndPreviewed() throws Exception {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:FileMsg", "{\"name\":\"需求说明.pdf\",\"size\":2048,\"type\":\"pdf\","
                + "\"fileUrl\":\"" + AppDriver.startServers() + "/files/spec.pdf\"}");
        byte[] notes = "minutes of the meeting".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The declared size is the real byte length, and the string uploadAs returns becomes the
        // fileUrl. This lets the downloaded copy be compared byte for byte with notes.
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:FileMsg", "{\"name\":\"会议纪要.zip\",\"size\":" + notes.length
                + ",\"type\":\"zip\",\"fileUrl\":\"" + AppServer.uploadAs("notes.zip", notes) + "\"}");
        driver.waitFor("the file", () -> Chats.last(chat) != null);
        driver.click(driver.view(chat, R.id.ibtn_more));
        PrivateChatDetailActivity detail = driver.follow(PrivateChatDetailActivity.class);
        driver.click(driver.view(detail, R.id.itv_msg_file));
        FileListActivity files = driver.follow(FileListActivity.class);
        driver.waitFor("the file listed", () -> Chats.findText(files.getWindow().getDecorView(), "需求说明.pdf") != null);
        Chats.clickText(driver, files.getWindow().getDecorView(), "需求说明.pdf");
        Activity preview = driver.follow(BaseFilePreviewActivity.class);
        driver.waitFor("the file's name", () -> Chats.findText(preview.getWindow().getDecorView(), "需求说明.pdf") != null);

        // one the preview can't show, once downloaded, is opened by an app of the device, which can read it
        driver.back();
        // Going back from the first preview lands on the file list again, so the second file is
        // clicked there.
        Chats.clickText(driver, files.getWindow().getDecorView(), "会议纪要.zip");
        Activity other = driver.follow(BaseFilePreviewActivity.class);
        // The operation button first starts the download. Once its label switches to the open
        // string, the same button hands the file to another app.
        driver.click(driver.view(other, R.id.rc_file_operation));
        String open = other.getString(R.string.rc_file_preview_open);
        driver.waitFor("the file downloaded", () -> Chats.findText(other.getWindow().getDecorView(), open) != null);
        driver.click(driver.view(other, R.id.rc_file_operation));
        Intent chooser = driver.nextStarted();
        // The chooser wraps the real VIEW intent in EXTRA_INTENT; that intent's data is the Uri
        // handed to the other app.
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("content", file.getScheme()); // a file: Uri handed to another app crashes the screen on Android 7 and later
        // Reading through the content resolver proves the Uri resolves to the downloaded file and
        // that its content is readable by another app.
        try (InputStream in = other.getContentResolver().openInputStream(file)) {
            assertArrayEquals(notes, in.readAllBytes());
        }
    }
}
