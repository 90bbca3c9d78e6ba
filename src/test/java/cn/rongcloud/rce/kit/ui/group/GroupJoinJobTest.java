/*
 * Opens the join page as a shared link would, through RouteUtils with group g3 and sharer
 * MDEP0003, then joins. It checks that the chat opened and reads the server's member count. It
 * then has GroupAdminApi place a join request into g2 and approves it from
 * GroupJoinApprovalListActivity. The approval is read off the labels and the count off the server.
 */
package cn.rongcloud.rce.kit.ui.group;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.group.GroupJoinApprovalListActivity;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import io.rong.imkit.utils.RouteUtils;
import standin.appserver.GroupAdminApi;

/** A group a member shared (as a link opens it): its page shows the group, and joining opens its chat;
 * the manager of another group approves a request to join it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupJoinJobTest {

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
    public void joinSharedGroupAndApproveAJoin() {
        Activity main = driver.loginToMain("13800000001");
        RouteUtils.routeToJoinGroupsActivity(main, "g3", "MDEP0003");
        Activity join = driver.follow(JoinGroupStatusActivity.class);
        View button = driver.view(join, R.id.rce_join_status);
        // Both conditions are awaited: the name shows the group has loaded, and the listener shows
        // the button can act.
        driver.waitFor("the shared group", () -> button.hasOnClickListeners() && driver.texts(join).contains("产品规划群"));
        driver.click(button);
        ChatActivity chat = driver.follow(ChatActivity.class);
        assertEquals("g3", chat.getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID));
        // Three members in g3 after the join.
        assertEquals(3, GroupAdminApi.group("g3").get("member_count").getAsInt());
        GroupAdminApi.requestJoinAs("MDEP0002", "MDEP0003", "g2");
        Activity approvals = driver.start(new Intent(main, GroupJoinApprovalListActivity.class));
        driver.waitFor("the request", () -> driver.texts(approvals).contains("待审批"));
        // Tapping the 待审批 label is what approves the request; 已同意 then shows.
        driver.clickText(approvals, "待审批");
        driver.waitFor("the approval", () -> driver.texts(approvals).contains("已同意"));
        // g2's count reaches 4 once the approval is applied on the server.
        assertEquals(4, GroupAdminApi.group("g2").get("member_count").getAsInt());
    }
}
