package cn.rongcloud.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.group.search.activities.GroupTransferManagerActivity;
import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.chat.GroupChatDetailActivity;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import standin.appserver.GroupAdminApi;

/** The manager of a group opens its management from the chat's details, lets only the manager invite and
 * publish, mutes all members, leaves a search for a new owner before it answers, then dismisses the group. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupManagementJobTest {

    /**
     * Holds the stack of screens this test started and which one is shown; JUnit makes a new
     * instance per test method, so no screens carry over between tests.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        // Must run before anything touches the Application, because it sets the server-address
        // system property; with lazy loading on, the app is created only on the driver's first
        // app() call.
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        // Destroys every screen and service the driver made and ignores the ones already gone, so
        // a failed assertion still leaves no live activity behind.
        driver.close();
    }

    @Test
    public void managerSetsOwnerOnlyMutesAllAndDismisses() {
        Activity main = driver.loginToMain("13800000001");
        // Only asks for the conversation screen; nothing opens until follow takes the started
        // intent from the shadow application and creates it.
        RouteUtils.routeToConversationActivity(main, Conversation.ConversationType.GROUP, "g2");
        ChatActivity chat = driver.follow(ChatActivity.class);
        // the details ask for the group once, as they open: opened before the app has it, they never show it
        driver.waitFor("the group's title", () -> driver.texts(chat).contains("市场协作群"));
        // click lays the view out first and then throws unless the view is shown, has a nonzero
        // size and lies inside its window, so a hidden button stops the test here.
        driver.click(driver.view(chat, R.id.ibtn_more));
        GroupChatDetailActivity detail = driver.follow(GroupChatDetailActivity.class);
        View manage = driver.view(detail, R.id.layoutGroupManagement);
        // The row is waited on for a listener as well as for visibility, because click throws when
        // performClick reports that nothing handled the click.
        driver.waitFor("the manager's entry", () -> manage.isShown() && manage.hasOnClickListeners());
        driver.click(manage);
        GroupManagementActivity page = driver.follow(GroupManagementActivity.class);
        // The switch is nested inside the row; a Checkable toggles even when no listener reports
        // the click handled, and click accepts that case.
        driver.click(driver.view(page, R.id.groupOwnerOnly).findViewById(R.id.switch_button));
        driver.waitFor("only the manager to invite", () -> GroupAdminApi.group("g2").get("invite_member").getAsInt() == 1);
        driver.click(driver.view(page, R.id.groupMute));
        Activity mute = driver.follow(GroupMuteActivity.class);
        driver.click(driver.view(mute, R.id.groupAllMute).findViewById(R.id.switch_button));
        driver.waitFor("all members muted", () -> GroupAdminApi.group("g2").get("is_all_mute").getAsInt() == 1);
        // The mute page is finished directly; the next click's layout step runs settle, which
        // destroys it and restarts and resumes the management page.
        mute.finish();
        driver.click(driver.view(page, R.id.groupManagerTransfer));
        GroupTransferManagerActivity transfer = driver.follow(GroupTransferManagerActivity.class);
        driver.waitFor("the members to pick from", () -> driver.texts(transfer).contains("刘洋"));
        driver.click(driver.view(transfer, R.id.lly_actionbar_search));
        EditText field = driver.view(transfer, R.id.et_search);
        driver.type(field, "赵");
        // type only sets the text, so the keyboard's search key is sent straight to the field.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // back presses once and idles; getting the transfer page back means that press did not
        // finish it.
        assertEquals(transfer, driver.back()); // the search left before it answers
        // The second press closes the transfer page, and settle resumes the management page so its
        // dismiss row can be clicked.
        driver.back();
        driver.click(driver.view(page, R.id.groupDismiss));
        // dialogView waits until the newest showing dialog holds the confirm button, which may
        // appear only after background work.
        driver.click(driver.dialogView(R.id.tv_positive));
        driver.waitFor("the group dismissed", page::isFinishing);
        // Uses false as the default, so a missing extra fails the assertion.
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("group_dismiss_success", false));
        // Read once, with no wait, so the server must already hold the change when the page
        // finishes.
        assertEquals(2, GroupAdminApi.group("g2").get("group_status").getAsInt());
    }
}
