/*
 * Sends a markdown message holding a mermaid block and a java block, then opens the private chat
 * with the sender. Only the mermaid block's full-screen button should start BitmapPreviewActivity,
 * and that activity should show a bitmap.
 */
package cn.rongcloud.rce.kit.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;

/** A diagram in a markdown message opens full screen as a picture; other code blocks do not. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class BitmapPreviewJobTest {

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
    public void aDiagramOpensFullScreen() {
        Activity main = driver.loginToMain("13800000001");
        // The JSON text holds two fenced blocks in order, mermaid first and java second, which
        // sets the order of the buttons below.
        driver.message(AppServer.sendAs("MDEP0002", 1, "MDEP0001", "SK:Markdown",
                "{\"title\":\"流程\",\"text\":\"```mermaid\\ngraph TD\\n```\\n\\n```java\\nint a;\\n```\"}"));
        RouteUtils.routeToConversationActivity(main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        ChatActivity chat = driver.follow(ChatActivity.class);
        driver.waitFor("the diagram", () -> driver.texts(chat).contains("graph TD"));
        ArrayList<View> buttons = new ArrayList<>();
        // The buttons are found by the content description "fullscreen"; one appears for each code
        // block.
        chat.getWindow().getDecorView().findViewsWithText(buttons, "fullscreen", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(2, buttons.size());
        driver.click(buttons.get(1)); // the java block
        // Tapping the java block's button starts no activity.
        assertNull(driver.nextStarted());
        driver.click(buttons.get(0));
        Activity preview = driver.follow(BitmapPreviewActivity.class);
        // The preview's first content child is its image, and it must hold a bitmap rather than a
        // placeholder drawable.
        ImageView photo = (ImageView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        assertFalse(preview.isFinishing());
    }
}
