package cn.rongcloud.group.search.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;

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
import cn.rongcloud.rce.kit.ui.chat.GroupChatDetailActivity;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import standin.appserver.GroupAdminApi;

/** A group's members from its chat's details: the list, and removing a member (the list's search entry does nothing here: the page's own empty onClick takes its clicks). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupMembersJobTest {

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
    public void listAndRemoveMembers() {
        Activity main = driver.loginToMain("13800000001");
        RouteUtils.routeToConversationActivity(main, Conversation.ConversationType.GROUP, "g2");
        ChatActivity chat = driver.follow(ChatActivity.class);
        driver.waitFor("the group's title", () -> driver.texts(chat).contains("市场协作群"));
        driver.click(driver.view(chat, R.id.ibtn_more));
        GroupChatDetailActivity detail = driver.follow(GroupChatDetailActivity.class);
        // The count in the title confirms the details have loaded the members before their entry
        // is clicked.
        driver.waitFor("the members", () -> driver.texts(detail).contains("全部群成员（3）"));
        driver.click(driver.view(detail, R.id.moreGroupMember));
        Activity list = driver.follow(GroupMemberListEditActivity.class);
        driver.waitFor("the member rows", () -> driver.texts(list).containsAll(Arrays.asList("张伟", "王强", "刘洋")));
        // Finished directly; driver.view does not settle, but the next click does, which resumes
        // the details before the remove button is tapped.
        list.finish();
        ViewGroup members = driver.view(detail, R.id.groupMemberContainer);
        View removeButton = null;
        for (int i = 0; i < members.getChildCount(); i++) { // the owner's buttons: add, then remove
            // Each match overwrites the last, so the final ImageView child, the remove button,
            // wins over the add button before it.
            if (members.getChildAt(i) instanceof ImageView) {
                removeButton = members.getChildAt(i);
            }
        }
        driver.click(removeButton);
        Activity remove = driver.follow(GroupMemberListEditActivity.class);
        driver.waitFor("the removable rows", () -> driver.texts(remove).contains("刘洋"));
        // Checked after the rows have loaded, so absence means the list excludes that member
        // rather than that it has not drawn it yet.
        assertFalse(driver.texts(remove).contains("张伟"));
        // Each idle gives 50 ms of main-looper time, so 40 of them give 2000 ms, past the 800 ms
        // window.
        for (int i = 0; i < 40; i++) {
            driver.idle(); // a user's pause: taps on views without an id within 800 ms of the last are dropped
        }
        // clickText climbs from the name's text view to the nearest parent with a click listener,
        // or hands the row to the list's item click if it reaches an AdapterView first.
        driver.clickText(remove, "刘洋");
        driver.click(driver.view(remove, R.id.tag_delete_container));
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        driver.waitFor("the removal", remove::isFinishing);
        // Read with no wait, right after the page finished, so the server must already show 3
        // members reduced to 2.
        assertEquals(2, GroupAdminApi.group("g2").get("member_count").getAsInt());
    }
}
