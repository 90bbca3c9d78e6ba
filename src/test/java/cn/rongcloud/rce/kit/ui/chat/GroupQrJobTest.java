/*
 * Follows the group detail's basic-info row to the QR code screen, decodes the shown bitmap with
 * QRCodeManager and checks that it maps back to group g1. It then shares the code to the group
 * through the forward screen and looks for an image message among those the IM server records
 * after the click. NATIVE graphics mode gives the bitmap real pixels for the decoder to read.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brivario.teams.qrcode.QRCodeGenerateActivity;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;
import standin.im.ImServer;

/** The group settings show the group's join code, and its card is shared into a chat. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupQrJobTest {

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
    public void groupCodeShowsAndIsShared() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(ImServer.connectedUserId()));
        // A message in the group gives it a recent conversation, and the forward screen's list is
        // later awaited for that group.
        AppServer.sendAs("MDEP0003", 3, "g1", "RC:TxtMsg", "{\"content\":\"大家好\"}");
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.GROUP, "g1");
        driver.click(driver.view(chat, R.id.ibtn_more));
        GroupChatDetailActivity detail = driver.follow(GroupChatDetailActivity.class);
        driver.click(driver.view(detail, R.id.ll_user_basic_info));
        QRCodeGenerateActivity qr = driver.follow(QRCodeGenerateActivity.class);
        Bitmap code = ((BitmapDrawable) ((ImageView) driver.view(qr, R.id.rce_qr_code)).getDrawable()).getBitmap();
        String[] read = new String[1];
        // The check right after this call relies on the callback having run by the time
        // discernImage returns. If decoding fails, read stays null and the check throws.
        QRCodeManager.discernImage(code, new QRCodeManager.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap bitmap, String text) {
                read[0] = text;
            }

            @Override
            public void onAnalyzeFailed() {
            }
        });
        assertTrue(read[0], read[0].startsWith("http://qr.example/QR.html?key=") && QRCodeManager.isQRGroupAction(read[0]));
        assertEquals("g1", QRCodeManager.getGroupIdByEncodeString(read[0]));

        // The history size before the share marks where to start looking, so the earlier group
        // text cannot satisfy the wait.
        int sent = ImServer.history().size();
        driver.click(driver.view(qr, R.id.rce_qr_transfer));
        ForwardActivity forward = driver.follow(ForwardActivity.class);
        driver.waitFor("the recent chats", () -> driver.texts(forward).contains("移动开发群"));
        driver.clickText(forward, "移动开发群");
        driver.click(driver.dialogView(R.id.tv_send));
        // the group's read-receipt request may follow the card
        driver.waitFor("the card in the group", () -> ImServer.history().subList(sent, ImServer.history().size())
                .stream().anyMatch(m -> "RC:ImgMsg".equals(m.objectName)));
    }
}
