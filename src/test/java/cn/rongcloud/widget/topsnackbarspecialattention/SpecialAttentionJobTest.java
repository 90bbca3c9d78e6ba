package cn.rongcloud.widget.topsnackbarspecialattention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.me.SetNotificationActivity;
import cn.rongcloud.rce.kit.ui.me.SettingActivity;
import io.rong.imkit.R;
import standin.appserver.AppServer;

/**
 * Special attention on a person, set from the chat list; their next message pops up on top. A
 * group is set to special attention from its row too.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SpecialAttentionJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private void menu(Activity main, String title) {
        RecyclerView list = driver.view(main, R.id.rc_conversation_list);
        driver.waitFor(title + " in the list", () -> driver.texts(main).contains(title));
        View row = ((View) AppDriver.findText(list, title).getParent());
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        assertTrue(row.performLongClick());
        driver.idle();
    }

    @Test
    public void attentionOnAColleaguePopsUpTheirNextMessageAndOnAGroupIsKept() {
        Activity main = driver.loginToMain("13800000001");
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"周五发版\"}");
        menu(main, "李娜");
        // her row's default portrait is drawn and saved (the device's storage is mounted)
        driver.waitFor("her portrait saved", () -> new java.io.File(driver.app().getFilesDir(), "image/ln_MDEP0002_2").exists());
        driver.clickText(main, "设为特别关注");
        driver.waitFor("the set toast", () -> "已设为特别关注".equals(driver.lastToast()));
        assertTrue(AppServer.specialAttention("MDEP0001", "MDEP0002"));
        // the server tells the client its list changed; the client fetches it again
        driver.waitFor("the list fetched", () -> CommonCacheUtil.getInstance().isSpecialAttentionUser("MDEP0002"));

        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"评审改到三点\"}");
        driver.waitFor("the pop-up", () -> driver.texts(main).contains("李娜:评审改到三点"));
        driver.idle();
        assertEquals(1, Collections.frequency(driver.texts(main), "李娜:评审改到三点")); // one pop, by the screen shown
        // once her chat is left, the app no longer counts me in it: her next message pops
        driver.clickText(main, "李娜");
        driver.follow(ChatActivity.class);
        assertSame(main, driver.back());
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"改到四点\"}");
        driver.waitFor("the pop-up after the chat", () -> driver.texts(main).contains("李娜:改到四点"));

        menu(main, "李娜");
        driver.clickText(main, "取消特别关注");
        driver.waitFor("the cancel toast", () -> "已取消特别关注".equals(driver.lastToast()));
        assertFalse(AppServer.specialAttention("MDEP0001", "MDEP0002"));

        // a group is set to special attention the same way
        AppServer.sendAs("MDEP0002", 3, "g1", "RC:TxtMsg", "{\"content\":\"群里同步一下\"}");
        menu(main, "移动开发群");
        driver.clickText(main, "设为特别关注");
        driver.waitFor("the group's set toast", () -> "已设为特别关注".equals(driver.lastToast()));
        assertTrue(AppServer.specialAttention("MDEP0001", "g1"));

        // with two screens open over the main one, the group's next message pops up once, on the screen shown
        driver.waitFor("the group in the list", () -> CommonCacheUtil.getInstance().isSpecialAttentionUser("g1"));
        driver.openDrawer(main);
        driver.click(driver.view(main, cn.rongcloud.rce.kit.R.id.item_settings));
        driver.click(driver.view(driver.follow(SettingActivity.class), cn.rongcloud.rce.kit.R.id.liv_setting_notification));
        Activity options = driver.follow(SetNotificationActivity.class);
        AppServer.sendAs("MDEP0002", 3, "g1", "RC:TxtMsg", "{\"content\":\"三点开会\"}");
        driver.waitFor("the group's pop-up", () -> driver.texts(options).contains("李娜:三点开会"));
        driver.idle();
        assertEquals(1, Collections.frequency(driver.texts(options), "李娜:三点开会"));
    }
}
