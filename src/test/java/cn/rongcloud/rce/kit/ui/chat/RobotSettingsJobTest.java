/*
 * Follows a robot's chat. Once the connection is up, robot r1 sends the user a text, and the row
 * titled IT 服务台 opens its chat. The quick entry 重置密码 is tapped and must fill the input with
 * 我要重置密码. The more button then opens the robot's detail page, which must show its name and
 * description, and turning on its mute switch must set not_disturb to "1" on the server.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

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
import cn.rongcloud.widget.ListItemSwitchButton;
import standin.appserver.AppServer;
import standin.appserver.ChatApi;

/**
 * A robot's chat, opened from its message, offers the robot's quick entry, which fills
 * the input; the chat leads to the robot's settings, whose mute switch reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class RobotSettingsJobTest {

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
    public void aRobotsChatOpensItsSettings() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        // Type 1 with r1 as sender and the user as target, the same pairing that the mute check
        // reads back at the end.
        AppServer.sendAs("r1", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"您好，有什么可以帮您？\"}");
        driver.waitFor("the robot's row", () -> driver.texts(main).contains("IT 服务台"));
        driver.clickText(main, "IT 服务台");
        ChatActivity chat = driver.follow(ChatActivity.class);
        driver.waitFor("the robot's quick entry", () -> driver.texts(chat).contains("重置密码"));
        View entry = AppDriver.findText(chat.getWindow().getDecorView(), "重置密码");
        // The view that holds the text may not take clicks itself; the loop climbs parents until
        // it reaches a clickable ancestor, and that view gets the click.
        while (!entry.isClickable()) {
            entry = (View) entry.getParent();
        }
        driver.click(entry);
        // The input must hold the entry's prepared sentence right after the click, with no wait.
        assertEquals("我要重置密码", Chats.extension(chat).getInputEditText().getText().toString());
        driver.click(driver.view(chat, R.id.ibtn_more));
        RobotChatDetailActivity detail = driver.follow(RobotChatDetailActivity.class);
        driver.waitFor("the robot's name and text", () -> driver.texts(detail).contains("IT 服务台")
                && driver.texts(detail).contains("回答账号、网络和设备问题"));
        ListItemSwitchButton mute = driver.view(detail, R.id.setChatNotifyState);
        // isShown is true only if the switch and all its ancestors are visible, so a hidden mute
        // row fails here.
        assertTrue(mute.isShown());
        mute.findViewById(R.id.switch_button).performClick();
        driver.waitFor("muted on the server", () -> "1".equals(ChatApi.conversationSetting("MDEP0001", 1, "r1", "not_disturb")));
    }
}
