package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.picture.preview.MultiPicturePreviewActivity;
import io.rong.picture.preview.MultiPicturesPreviewByDateActivity;
import standin.appserver.AppServer;

/**
 * Pictures sent in a chat this week are shown in its pictures, from its settings, under "this week"; one opened there
 * offers its menu on a long press, and one chosen there is saved to the album; one saved to the stickers from its
 * menu shows on the sticker board; one received in this month of last year is shown under its own month; the topmost
 * picture of a page, older ones not loaded yet, is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ChatPicturesJobTest {

    /** A picture's thumbnail as its message carries it: a 1x1 PNG in Base64. */
    private static final String THUMB = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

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
    public void picturesOfTheChatAreShownByDate() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        // the pictures themselves, uploaded by the sender to the file server their messages name
        byte[] png = java.util.Base64.getDecoder().decode(THUMB);
        String picture = "{\"content\":\"" + THUMB + "\",\"imageUri\":\"%s\"}";
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:ImgMsg", String.format(picture, AppServer.uploadAs("a.png", png)));
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:ImgMsg", String.format(picture, AppServer.uploadAs("b.png", png)));
        driver.waitFor("the pictures", () -> Chats.rows(chat).size() == 2);

        // a received picture saved to the stickers from its menu shows on the sticker board
        shadowOf(driver.app()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        Chats.menu(driver, chat, Chats.last(chat), chat.getString(R.string.comm_dialog_item_message_add_emotion));
        driver.waitFor("the sticker saved", () -> "添加成功".equals(driver.lastToast()));
        RongExtension extension = Chats.extension(chat);
        extension.onEmoticonToggleClick(extension);
        View stickersTab = ((ViewGroup) Chats.find(extension, HorizontalScrollView.class).getChildAt(0)).getChildAt(1);
        driver.waitFor("the board's tabs", () -> stickersTab.isShown() && stickersTab.getWidth() > 0);
        driver.click(stickersTab);
        RecyclerView stickers = extension.findViewById(R.id.rv_emotion_all);
        driver.waitFor("the sticker on the board", () -> stickers.isShown() && stickers.getAdapter().getItemCount() == 1);
        extension.onEmoticonToggleClick(extension);

        driver.click(driver.view(chat, R.id.ibtn_more));
        PrivateChatDetailActivity detail = driver.follow(PrivateChatDetailActivity.class);
        driver.click(driver.view(detail, R.id.itv_msg_images));
        MultiPicturesPreviewByDateActivity pictures = driver.follow(MultiPicturesPreviewByDateActivity.class);
        RecyclerView grid = driver.view(pictures, R.id.recycle_view);
        // the week's title and its two pictures
        driver.waitFor("the pictures by date", () -> grid.getAdapter().getItemCount() >= 3);
        assertEquals(pictures.getString(R.string.qf_txt_preview_title_this_week),
                ((TextView) driver.view(pictures, R.id.date_bar)).getText().toString());

        // one opened, a long press offers its menu, which the screen's own thread runs
        driver.click(grid.getChildAt(1));
        MultiPicturePreviewActivity preview = driver.follow(MultiPicturePreviewActivity.class);
        View photo = driver.view(preview, R.id.rc_photoView);
        driver.waitFor("the picture", () -> photo.isShown() && photo.getWidth() > 0);
        photo.performLongClick();
        driver.waitFor("the picture's menu", () -> driver.dialog() != null);
        assertSame(Looper.getMainLooper(), driver.dialog().getWindow().getDecorView().getHandler().getLooper());
        driver.clickInDialog(preview.getString(R.string.rc_cancel));
        driver.back();

        // one chosen is saved to the album, and the screen leaves choosing
        shadowOf(driver.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.click(driver.view(pictures, R.id.rc_action_bar_ok));
        View check = grid.getChildAt(1).findViewById(R.id.checkbox);
        for (int i = 0; i < 20 && !check.getGlobalVisibleRect(new android.graphics.Rect()); i++) {
            grid.scrollBy(0, 100); // the box lies under its picture: the list is scrolled to it
            driver.idle();
        }
        driver.click(check);
        driver.click(driver.view(pictures, R.id.bottom_save));
        String saved = pictures.getString(R.string.qf_txt_preview_save_success);
        driver.waitFor("the saved toast", () -> saved.equals(driver.lastToast()));
        assertEquals(pictures.getString(R.string.qf_txt_preview_picpreview_select),
                ((TextView) driver.view(pictures, R.id.rc_action_bar_ok)).getText().toString());

        // a picture received in this month of last year is shown apart, under its own month and year
        java.util.Calendar lastYear = java.util.Calendar.getInstance();
        lastYear.setTimeInMillis(System.currentTimeMillis());
        lastYear.add(java.util.Calendar.YEAR, -1);
        RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, "MDEP0002",
                "MDEP0002", null, new io.rong.message.ImageMessage(String.format(picture, AppServer.uploadAs("d.png", png))
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)), lastYear.getTimeInMillis(), null);
        driver.back();
        driver.click(driver.view(detail, R.id.itv_msg_images));
        MultiPicturesPreviewByDateActivity dated = driver.follow(MultiPicturesPreviewByDateActivity.class);
        String month = new java.text.SimpleDateFormat(dated.getString(R.string.qf_txt_preview_title_format_month))
                .format(lastYear.getTime());
        driver.waitFor("last year's month", () -> AppDriver.findText(driver.view(dated, R.id.recycle_view), month) != null);

        // with more pictures than one page, the topmost one of the page shown is deleted
        String moreUri = AppServer.uploadAs("c.png", png);
        String more = String.format(picture, moreUri);
        for (int i = 0; i < 510; i++) {
            AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:ImgMsg", more);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2)); // one after the other
        }
        // all of them received before the pictures open, so that the first page is a full one
        int[] received = new int[1];
        driver.waitFor("the pictures received", () -> {
            RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, "MDEP0002", -1, 1000,
                    new RongIMClient.ResultCallback<java.util.List<io.rong.imlib.model.Message>>() {
                        @Override
                        public void onSuccess(java.util.List<io.rong.imlib.model.Message> messages) {
                            received[0] = (int) messages.stream().filter(m -> m.getContent() instanceof io.rong.message.ImageMessage
                                    && moreUri.equals(String.valueOf(((io.rong.message.ImageMessage) m.getContent()).getRemoteUri()))).count();
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode e) {
                        }
                    });
            driver.idle();
            return received[0] == 510;
        });
        driver.back();
        driver.click(driver.view(detail, R.id.itv_msg_images));
        MultiPicturesPreviewByDateActivity page = driver.follow(MultiPicturesPreviewByDateActivity.class);
        RecyclerView pageGrid = driver.view(page, R.id.recycle_view);
        driver.waitFor("a page of pictures", () -> pageGrid.getAdapter().getItemCount() > 500);
        int count = pageGrid.getAdapter().getItemCount();
        driver.click(driver.view(page, R.id.rc_action_bar_ok));
        View[] top = new View[1];
        for (int i = 0; i < 1000 && top[0] == null; i++) {
            // up, until the first row's box shows, slowly over the last ten rows, so that no step reaches the top
            pageGrid.scrollBy(0, pageGrid.getChildAdapterPosition(pageGrid.getChildAt(0)) > 40 ? -400 : -20);
            driver.idle();
            RecyclerView.ViewHolder first = pageGrid.findViewHolderForAdapterPosition(0);
            if (first != null && first.itemView.findViewById(R.id.checkbox).getGlobalVisibleRect(new android.graphics.Rect())) {
                top[0] = first.itemView.findViewById(R.id.checkbox);
            }
        }
        driver.click(top[0]);
        driver.click(driver.view(page, R.id.bottom_delete));
        driver.clickInDialog(page.getString(R.string.qf_txt_confirm));
        driver.waitFor("the picture gone", () -> pageGrid.getAdapter().getItemCount() == count - 1);
    }
}
