package cn.rongcloud.rce.kit.ui.chat;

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
import io.rong.file.preview.BaseFilePreviewActivity;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;

/** A file sent in a chat is listed in the chat's files, from its settings, and opens in the file preview. */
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
    public void aSentFileIsListedAndPreviewed() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:FileMsg", "{\"name\":\"需求说明.pdf\",\"size\":2048,\"type\":\"pdf\","
                + "\"fileUrl\":\"" + AppDriver.startServers() + "/files/spec.pdf\"}");
        driver.waitFor("the file", () -> Chats.last(chat) != null);
        driver.click(driver.view(chat, R.id.ibtn_more));
        PrivateChatDetailActivity detail = driver.follow(PrivateChatDetailActivity.class);
        driver.click(driver.view(detail, R.id.itv_msg_file));
        FileListActivity files = driver.follow(FileListActivity.class);
        driver.waitFor("the file listed", () -> Chats.findText(files.getWindow().getDecorView(), "需求说明.pdf") != null);
        Chats.clickText(driver, files.getWindow().getDecorView(), "需求说明.pdf");
        Activity preview = driver.follow(BaseFilePreviewActivity.class);
        driver.waitFor("the file's name", () -> Chats.findText(preview.getWindow().getDecorView(), "需求说明.pdf") != null);
    }
}
