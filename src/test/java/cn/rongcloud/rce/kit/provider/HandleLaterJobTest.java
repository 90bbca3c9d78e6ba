/*
 * Logs in as the seed's user and has the server deliver a text message from MDEP0002 to MDEP0001.
 * The test wraps the driver's copy of that message in a UiMessage and runs the long-press action
 * whose title equals the handle-later string. The success toast means the app got the server's
 * answer. The server's list of handle-later uids for MDEP0001 must then hold exactly that message.
 */
package cn.rongcloud.rce.kit.provider;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import io.rong.imkit.MessageItemLongClickAction;
import io.rong.imkit.MessageItemLongClickActionManager;
import io.rong.imkit.model.UiMessage;
import standin.appserver.AppServer;

/** A received message kept to handle later from its long-press menu. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class HandleLaterJobTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void messageKeptToHandleLaterIsHeldByTheServer() {
        AppDriver.startServers();
        Activity main = driver.loginToMain("13800000001");
        // sendAs returns the message's uid, which is used both to look up the delivered message
        // and to check the server's list.
        String uid = AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"明早回复\"}");
        UiMessage message = new UiMessage(driver.message(uid));
        String later = main.getString(R.string.comm_dialog_item_message_handle_delay);
        for (MessageItemLongClickAction action : MessageItemLongClickActionManager.getInstance()
                .getMessageItemLongClickActions(message)) {
            // Actions are matched by their shown title, so only the handle-later action runs.
            if (later.equals(action.getTitle(main))) {
                action.onMessageItemLongClick(main, message);
            }
        }
        driver.waitFor("the added toast", () -> main.getString(R.string.rce_add_deal_with_message_success).equals(driver.lastToast()));
        // List.of(uid) makes the check exact: one entry, with no duplicate from the action.
        assertEquals(List.of(uid), AppServer.laterMessageUids("MDEP0001"));
    }
}
