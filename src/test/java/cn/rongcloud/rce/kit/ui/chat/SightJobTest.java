/*
 * Sends a short video recorded by a camera app. A ResolveInfo registered for ACTION_VIDEO_CAPTURE
 * gives the sight plugin a recorder to start. The intent it starts for result is captured, and a
 * 2048-byte file is handed back as its result. The test then waits for the chat's last message to
 * be a SightMessage in SENT state and checks that its size matches the file.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.plugin.RceSightPlugin;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

/** In a chat reached after login, the short-video entry records with the device's camera and sends the clip. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SightJobTest {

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
    public void aRecordedClipIsSentAsShortVideo() throws IOException {
        ChatActivity chat = Chats.open(driver, driver.loginToMain(Chats.MOBILE), Conversation.ConversationType.PRIVATE, "MDEP0002");
        // Camera and audio recording are granted before the plugin is used.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ResolveInfo camera = new ResolveInfo(); // the device's camera app
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "device.camera";
        camera.activityInfo.name = "device.camera.Record";
        // Registers the made-up camera activity as the handler of ACTION_VIDEO_CAPTURE in
        // Robolectric's package manager.
        shadowOf(driver.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);

        Chats.plugin(driver, chat, RceSightPlugin.class);
        // The started intent is kept so the result can be delivered against that same request.
        Intent record = Chats.startedForResult(chat, MediaStore.ACTION_VIDEO_CAPTURE);
        File clip = new File(driver.app().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // 2048 zero bytes; only their count matters, and it is checked at the end.
            out.write(new byte[2048]);
        }
        // Delivers RESULT_OK with the clip's file URI as the data, the way a camera app returns a
        // recording.
        shadowOf(chat).receiveResult(record, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // Requires both the message type and the SENT status, so a message still being sent does
        // not pass.
        driver.waitFor("the clip sent", () -> {
            UiMessage last = Chats.last(chat);
            return last != null && last.getContent() instanceof SightMessage
                    && last.getMessage().getSentStatus() == Message.SentStatus.SENT;
        });
        // The reported size must equal the bytes written, 2048.
        assertEquals(2048, ((SightMessage) Chats.last(chat).getContent()).getSize());
    }
}
