/*
 * Serves a generated PNG and a byte string as video from a local HTTP server, has MDEP0002 send
 * both to the user, and saves them through multi-select. The public Pictures and Movies
 * directories must then each hold one file equal byte for byte to what was served. The test then
 * checks that a text chosen alone is refused with a notice, and that a second video chosen alone
 * is saved and the loading dialog closes. The HTTP server is created in setUp, given its handler
 * in the test, and stopped in tearDown.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;

/** A picture and a video received in a chat, chosen in multi-select, are saved into the phone's albums. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SaveFilesJobTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Local HTTP server that the message URLs point at; a new one is made for each test.
     */
    private HttpServer site;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 means the system default.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    }

    @After
    public void tearDown() {
        // Stopped with no delay for open exchanges, before the driver closes.
        site.stop(0);
        driver.close();
    }

    @Test
    public void pictureAndVideoChosenInMultiSelectAreSaved() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 ARGB bitmap compressed as PNG; the same bytes are served and later compared with
        // the saved picture.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] video = "....ftypmp42 a short video".getBytes("US-ASCII");
        site.createContext("/", exchange -> {
            // Paths ending in .png get the picture; every other path, such as /v.mp4 and /w.mp4,
            // gets the video bytes.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png.toByteArray() : video;
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        String url = "http://127.0.0.1:" + site.getAddress().getPort();
        // Both storage permissions are granted before any save, which writes into the public media
        // directories.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = driver.loginToMain(Chats.MOBILE);
        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:ImgMsg", "{\"content\":\"\",\"imageUri\":\"" + url + "/p.png\"}");
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:SightMsg", "{\"content\":\"\",\"sightUrl\":\"" + url
                + "/v.mp4\",\"name\":\"v.mp4\",\"duration\":3,\"size\":" + video.length + "}");
        // Exactly two rows: the picture is row 0 and the video is the last row.
        driver.waitFor("the picture and the video", () -> Chats.rows(chat).size() == 2);
        // the picture chosen from its menu, the video by a tap on its row: both go into the phone's albums
        Chats.menu(driver, chat, Chats.rows(chat).get(0), "多选");
        // With multi-select already on, tapping the video's row adds it to the selection.
        driver.click(Chats.rowView(chat, Chats.last(chat)));
        driver.clickText(chat, "保存");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // count treats a missing directory as empty, so this wait works before anything has been
        // saved.
        driver.waitFor("the saved picture and video", () -> count(pictures) == 1 && count(movies) == 1);
        // listFiles()[0] is the only file, since the wait above required a count of 1.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(pictures.listFiles()[0].toPath()));
        assertArrayEquals(video, Files.readAllBytes(movies.listFiles()[0].toPath()));
        assertEquals("保存成功", driver.lastToast());
        // a text can't be saved: chosen alone, the user is told so
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"收到\"}");
        driver.waitFor("the text", () -> Chats.rows(chat).size() == 3);
        Chats.menu(driver, chat, Chats.last(chat), "多选");
        driver.clickText(chat, "保存");
        // Checked at once after the click, with no wait.
        assertTrue(driver.texts(chat).contains("部分消息不支持保存"));
        // Dismisses the notice so the next selection starts from the chat.
        driver.clickInDialog("确定");
        // a video chosen alone is downloaded and saved, and the saving stops loading
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:SightMsg", "{\"content\":\"\",\"sightUrl\":\"" + url
                + "/w.mp4\",\"name\":\"w.mp4\",\"duration\":3,\"size\":" + video.length + "}");
        driver.waitFor("the second video", () -> Chats.rows(chat).size() == 4);
        Chats.menu(driver, chat, Chats.last(chat), "多选");
        driver.clickText(chat, "保存");
        // The second video joins the first in Movies, making 2.
        driver.waitFor("the second saved video", () -> count(movies) == 2);
        // A null dialog means the loading dialog shown while saving has closed.
        driver.waitFor("the saving to stop loading", () -> driver.dialog() == null);
    }

    /**
     * Number of entries in dir; 0 when list() returns null, which it does if dir is not a
     * directory or cannot be read.
     */
    private static int count(File dir) {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }
}
