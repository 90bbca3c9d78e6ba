/*
 * Drives a logged-in user through the chat screen under Robolectric with a paused main looper. In
 * a private chat it sends a text with an emoji, a blank text that must not go out, an emoji from
 * the board, a link served by a local HTTP server, an album picture, a picked file and a held
 * voice message. It then sends a mention in a group. The field chat holds the screen that open
 * last reached; messages, sent, shown and plugin all read it, so each check applies to the chat
 * opened most recently. sent waits until the newest row has the wanted content type and SENT
 * status, then returns that content.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.plugin.RceCombineImagePlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceFilePlugin;
import io.rong.imkit.conversation.MessageListAdapter;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.picture.PictureSelectorActivity;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

/** Open a chat after login and send a text, an emoji, a link card, a picture, a file, a mention. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = standin.media.ShadowMicrophone.class)
public class ChatSendJobTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Set only by open. Calling a helper before open fails on null, and a second open moves every
     * helper to the new screen.
     */
    private ChatActivity chat;

    @Before
    public void setUp() {
        // Only the servers start here; the app is reached through loginToMain inside the test.
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        // Runs after each test whether it passed or failed, so the next test's driver starts
        // fresh.
        driver.close();
    }

    /**
     * The list is chosen by adapter type, so other lists on the screen, such as the emoji board,
     * are passed over. The adapter's data is read again on each call, so rows added after a send
     * are seen.
     */
    private List<UiMessage> messages() {
        RecyclerView list = find(chat.getWindow().getDecorView(), MessageListAdapter.class);
        return ((MessageListAdapter) list.getAdapter()).getData();
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView whose adapter is an
     * instance of the class, or null. A list with no adapter never matches, because
     * isInstance(null) is false. Passing RecyclerView.Adapter.class accepts any list with an
     * adapter, which is how the album's tiles are found.
     */
    private static RecyclerView find(View view, Class<?> adapter) {
        if (view instanceof RecyclerView && adapter.isInstance(((RecyclerView) view).getAdapter())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i), adapter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The last message once it went out, of the given type. */
    private <T> T sent(Class<T> type) {
        // The wait's label carries the type's name, for example "TextMessage sent". Both the type
        // and the SENT status are checked on the newest row only.
        driver.waitFor(type.getSimpleName() + " sent", () -> {
            List<UiMessage> all = messages();
            return !all.isEmpty() && type.isInstance(all.get(all.size() - 1).getContent())
                    && all.get(all.size() - 1).getSentStatus() == Message.SentStatus.SENT;
        });
        // The newest row is read again after the wait, so the returned content is the one that
        // satisfied it.
        return type.cast(messages().get(messages().size() - 1).getContent());
    }

    /**
     * Opens the chat the way the app routes to one. It then waits until the title shows among the
     * screen's texts, because the title is filled in after the screen starts.
     */
    private ChatActivity open(Activity from, Conversation.ConversationType type, String targetId, String title) {
        RouteUtils.routeToConversationActivity(from, type, targetId);
        chat = driver.follow(ChatActivity.class);
        driver.waitFor("the chat's title", () -> driver.texts(chat).contains(title));
        return chat;
    }

    /** Where the view lies on the screen; it is shown with a size. */
    private android.graphics.Rect shown(int id) {
        View view = driver.view(chat, id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Fails when the view is hidden or has no size, so a collapsed title cannot pass the
        // overlap checks below.
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // Converts the on-screen origin and size to a rect. For example, an origin of (16, 40) and
        // a size of 100x48 gives Rect(16, 40, 116, 88).
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Taps the "+" board's entry of this type. */
    private void plugin(Class<?> type) {
        RongExtension extension = chat.findViewById(io.rong.imkit.R.id.rc_extension);
        // Opens the "+" board. The idle lets it lay out before its grid is searched.
        extension.onPluginToggleClick(extension);
        driver.idle();
        try {
            // Sleeps in real time, not looper time, so the paused looper's clock does not count
            // toward the wait.
            Thread.sleep(800); // the board takes one tap per 800 ms
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than letting the tap go out too early.
            throw new AssertionError(e);
        }
        Chats.plugin(driver, chat, type); // by type: a person's chat also shows a 文件 tab
    }

    @Test
    public void opensChatsAndSendsTextMentionPictureAndFile() throws IOException {
        // Granted before login so that the later checks for recording, images, video and storage
        // pass.
        shadowOf(driver.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = driver.loginToMain("13800000001");
        // Sending needs the IM connection, so the test waits until the IM server reports this user
        // as connected.
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        // a private chat; a text with an emoji goes out and shows as sent
        open(main, Conversation.ConversationType.PRIVATE, "MDEP0002", "李娜");
        // the title reads, clear of the bar's buttons; the buttons and the input bar's toggles read their words
        driver.drawFrames(chat);
        android.graphics.Rect title = shown(cn.rongcloud.rce.kit.R.id.tv_title);
        // The title must start at or below the window's top and end within the decor view's width.
        assertTrue(title.top >= 0 && title.right <= chat.getWindow().getDecorView().getWidth());
        assertFalse(android.graphics.Rect.intersects(title, shown(cn.rongcloud.rce.kit.R.id.ibtn_back)));
        assertFalse(android.graphics.Rect.intersects(title, shown(cn.rongcloud.rce.kit.R.id.ibtn_more)));
        assertTrue(driver.texts(chat).containsAll(java.util.Arrays.asList("返回", "更多操作", "语音", "表情", "更多功能")));
        EditText input = driver.view(chat, io.rong.imkit.R.id.rc_edit_text);
        // The emoji is a surrogate pair, so the text must come back with both UTF-16 halves
        // intact.
        driver.type(input, "周五见\uD83D\uDE00");
        driver.clickText(chat, "发送");
        assertEquals("周五见\uD83D\uDE00", sent(TextMessage.class).getContent());
        // After a send the input is cleared.
        assertEquals("", input.getText().toString());
        // an empty text (blanks only) is not sent
        int count = messages().size();
        driver.type(input, "   ");
        driver.clickText(chat, "发送");
        assertEquals(count, messages().size());

        // an emoji picked on the emoticon board goes into the input, and its send key sends it
        RongExtension extension = chat.findViewById(io.rong.imkit.R.id.rc_extension);
        extension.onEmoticonToggleClick(extension);
        RecyclerView emojis = driver.view(chat, cn.rongcloud.rce.kit.R.id.rv_emotion_all);
        driver.waitFor("the emoji", () -> emojis.getChildCount() > 0);
        // The first emoji cell is tapped. Whatever it inserts into the input becomes the expected
        // text.
        driver.click(emojis.getChildAt(0));
        String emoji = input.getText().toString();
        assertFalse(emoji.isEmpty());
        // The board's own send key is used, not the input bar's 发送.
        driver.click(extension.findViewById(cn.rongcloud.rce.kit.R.id.tv_send));
        assertEquals(emoji, sent(TextMessage.class).getContent());

        // a link goes out as a card of the page
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // The page carries only an og:title meta tag, and the card's title must come from it.
            byte[] page = "<html><head><meta property=\"og:title\" content=\"发版说明\"></head></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        driver.type(input, "http://127.0.0.1:" + site.getAddress().getPort() + "/notes");
        driver.clickText(chat, "发送");
        assertEquals("发版说明", sent(OGUrlParserContentMessage.class).getOgTitle());
        // Stops at once with no grace delay, since the card has already been checked.
        site.stop(0);

        // a picture of the phone's, picked in the album, goes out as an image message
        File picture = new File(chat.getCacheDir(), "p.png");
        // An 8x8 PNG is written to the cache and then entered into the media store, so the album
        // lists it as a tile.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        driver.addToMediaStore(picture, "image/png");
        plugin(RceCombineImagePlugin.class);
        driver.clickText(chat, chat.getString(cn.rongcloud.rce.kit.R.string.rce_image_select_from_photo_album));
        PictureSelectorActivity album = driver.follow(PictureSelectorActivity.class);
        RecyclerView tiles = find(album.getWindow().getDecorView(), RecyclerView.Adapter.class);
        driver.waitFor("the picture's tile", () -> tiles.getChildCount() > 0);
        driver.click(tiles.getChildAt(0));
        // The send button's label is formatted with 1 picked of at most 9. The text must match
        // exactly for clickText to find it.
        driver.clickText(album, album.getString(io.rong.imkit.R.string.rc_picsel_send, 1, 9));
        // The picture counts as sent only once its media URL points under /upload/ on the file
        // server.
        assertTrue(sent(ImageMessage.class).getMediaUrl().getPath().contains("/upload/"));

        // a file picked in the system picker goes out as a file message
        plugin(RceFilePlugin.class);
        // A one-slot array lets the polling lambda keep the intent it took. nextStarted hands each
        // started intent out once.
        Intent[] started = new Intent[1];
        driver.waitFor("the file picker", () -> (started[0] = driver.nextStarted()) != null);
        Intent files = started[0];
        File doc = new File(chat.getCacheDir(), "周报.txt");
        java.nio.file.Files.write(doc.toPath(), "本周完成".getBytes("UTF-8"));
        // The picker's answer is delivered to the chat as if the user had chosen the file by its
        // file Uri.
        shadowOf(chat).receiveResult(files, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        assertEquals("周报.txt", sent(FileMessage.class).getName());

        // hold the voice button for two seconds: a two-second voice message goes out
        driver.clickText(chat, "语音");
        View hold = null;
        // Scans the input's siblings for the press-to-talk label. If none matches, hold stays null
        // and the touch below fails.
        for (int i = 0; i < ((ViewGroup) input.getParent()).getChildCount(); i++) {
            View child = ((ViewGroup) input.getParent()).getChildAt(i);
            if (child instanceof android.widget.TextView && ((android.widget.TextView) child).getText().toString()
                    .equals(chat.getString(io.rong.imkit.R.string.rc_voice_press_to_input))) {
                hold = child;
            }
        }
        // The touch events use time 0 and coordinates (0, 0). Only the DOWN and UP order and the
        // time between them matter here.
        hold.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Advances the paused main looper by two seconds between press and release, so the
        // recorder measures two seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        hold.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(2, sent(VoiceMessage.class).getDuration());

        // in a group, "@" opens the member picker; the picked member is mentioned in the text sent
        open(main, Conversation.ConversationType.GROUP, "g1", "移动开发群");
        // The group opens a new screen, so the input is looked up again on it.
        input = driver.view(chat, io.rong.imkit.R.id.rc_edit_text);
        // Typing "@" in a group opens the member picker.
        driver.type(input, "@");
        ChatMentionActivity mention = driver.follow(ChatMentionActivity.class);
        driver.waitFor("the members", () -> driver.texts(mention).contains("王强"));
        driver.clickText(mention, "王强");
        driver.clickText(mention, "确定");
        input.append("开会");
        driver.clickText(chat, "发送");
        TextMessage text = sent(TextMessage.class);
        assertTrue(text.getContent(), text.getContent().contains("@王强"));
        // The picked member's id must be the first one in the mention list.
        assertEquals("MDEP0003", text.getMentionedInfo().getMentionedUserIdList().get(0));
    }
}
