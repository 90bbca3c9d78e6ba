/*
 * Logs in and receives three messages so that two private conversations and one group conversation
 * are recent. The test then opens the private chat with MDEP0002, goes through its details to the
 * staff selection, and picks a colleague and the group. Finally it checks the returned ids and the
 * group-setup screen that the chat's details start with them. Each step waits for the screen or
 * data that the next one uses.
 */
package cn.rongcloud.select;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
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
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.chat.PrivateChatDetailActivity;
import cn.rongcloud.rce.kit.ui.group.SetGroupInfoActivity;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;

/** A private chat's "add member" opens the staff selection on the recent conversations; a
 * colleague and a group picked there come back as people (the group as its members, each once) to the chat's
 * details, which set up a group of them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SelectStaffJobTest {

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
    public void selectAColleagueFromTheRecentConversations() {
        Activity main = driver.loginToMain("13800000001");
        // Messages are sent only after the IM connection belongs to the logged-in user, so they
        // arrive live and create the recent conversation rows.
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        AppServer.sendAs("MDEP0002", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"周五发版\"}");
        AppServer.sendAs("MDEP0004", 1, "MDEP0001", "RC:TxtMsg", "{\"content\":\"市场方案\"}");
        // In the IM library's conversation types, 1 is private and 3 is group, so this message
        // goes into group g1 and gives the list its group row.
        AppServer.sendAs("MDEP0003", 3, "g1", "RC:TxtMsg", "{\"content\":\"来开会\"}");
        driver.waitFor("three conversations", () -> driver.texts(main).containsAll(Arrays.asList("刘洋", "移动开发群")));
        RouteUtils.routeToConversationActivity(main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        ChatActivity chat = driver.follow(ChatActivity.class);
        // In paused looper mode, posted work runs only when the looper is idled, so the chat
        // screen settles before its button is tapped.
        driver.idle();
        driver.click(driver.view(chat, R.id.ibtn_more));
        PrivateChatDetailActivity detail = driver.follow(PrivateChatDetailActivity.class);
        driver.idle();
        driver.click(driver.view(detail, R.id.aiv_add_member));
        SelectStaffActivity select = driver.follow(SelectStaffActivity.class);
        driver.waitFor("the recent conversation row", () -> driver.texts(select).contains("刘洋"));
        driver.clickText(select, "刘洋");
        driver.clickText(select, "移动开发群(3)");
        driver.click(driver.view(select, R.id.confirmButton));
        driver.waitFor("the selection returned", select::isFinishing);
        // The activity has finished, so its result code and intent are read from its shadow.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // a picked group comes back as its members, each once
        List<String> picked = new ArrayList<>(shadowOf(select).getResultIntent().getStringArrayListExtra("selectedContactIds"));
        // The colleague tapped first comes first, ahead of the ids taken from the group.
        assertEquals("MDEP0004", picked.get(0));
        assertEquals(new HashSet<>(Arrays.asList("MDEP0004", "MDEP0002", "MDEP0001", "MDEP0003")), new HashSet<>(picked));
        // The set check alone would pass with duplicates. A size of four proves that each person
        // appears once, even though the group holds the chat partner and the user.
        assertEquals(4, picked.size());
        // the caller takes the pick: a group of the picked people (the partner is among them already)
        Intent[] next = new Intent[1];
        // The next started intent must be the group page, so it is polled until something has been
        // started.
        driver.waitFor("the group page", () -> (next[0] = driver.nextStarted()) != null);
        assertEquals(SetGroupInfoActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(new HashSet<>(picked), new HashSet<>(next[0].getStringArrayListExtra(SetGroupInfoActivity.GROUP_MEMBERS)));
    }
}
