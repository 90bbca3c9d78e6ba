package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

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
import cn.rongcloud.rce.kit.ui.chat.morewindow.MoreWindowChatActivity;
import io.rong.imkit.conversation.MessageListAdapter;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import standin.appserver.AppServer;

/** A message arriving on another screen shows a bar that opens its chat in the extra window, a sheet over the current screen, which
 * shows its messages and sends from it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MoreWindowJobTest {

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
    public void aChatInTheExtraWindowShowsAndSends() {
        // the group's portrait is a picture the media service no longer has
        AppServer.setGroupPortrait("g1", AppServer.start() + "/standin/media/files/gone.png");
        Activity main = driver.loginToMain(Chats.MOBILE);
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        // a group whose portrait can't be loaded gets its bar too, with the default group picture
        AppServer.sendAs("MDEP0002", 3, "g1", "RC:TxtMsg", "{\"content\":\"三点开会\"}");
        driver.waitFor("the group's new-message bar", () -> driver.texts(main).contains("移动开发群\n李娜:三点开会"));
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"在吗\"}");
        // on the main screen, the message comes as a bar at the top; tapped, it opens the chat in the extra window
        driver.waitFor("the new-message bar", () -> driver.texts(main).contains("李娜\n在吗"));
        driver.clickText(main, "李娜\n在吗");
        driver.follow(MoreWindowChatActivity.class);
        View[] sheet = new View[1];
        driver.waitFor("the sheet", () -> driver.dialog() != null
                && (sheet[0] = driver.dialog().findViewById(io.rong.imkit.R.id.rc_edit_text)) != null);
        View window = driver.dialog().getWindow().getDecorView();
        List<UiMessage> rows = ((MessageListAdapter) Chats.find(window, RecyclerView.class).getAdapter()).getData();
        driver.waitFor("the chat's message", () -> !rows.isEmpty()
                && "在吗".equals(((TextMessage) rows.get(rows.size() - 1).getContent()).getContent()));
        driver.type((EditText) sheet[0], "马上到");
        Chats.clickText(driver, window, driver.app().getString(cn.rongcloud.rce.kit.R.string.rce_send));
        driver.waitFor("sent", () -> rows.get(rows.size() - 1).getMessage().getSentStatus() == Message.SentStatus.SENT
                && rows.get(rows.size() - 1).getContent() instanceof TextMessage
                && "马上到".equals(((TextMessage) rows.get(rows.size() - 1).getContent()).getContent()));
        assertEquals(Message.MessageDirection.SEND, rows.get(rows.size() - 1).getMessageDirection());
    }
}
