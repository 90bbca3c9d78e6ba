/*
 * Logs in, gives the user the chat:rtc permission plus camera and microphone grants, opens group
 * g1 and triggers the group video meeting plugin. The member-pick activity that follows must list
 * three members. The permission and grants are set before the chat opens, so they are in place by
 * the time the plugin runs.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.brivario.teamslib.config.UniformAuth;

import java.util.Collections;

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
import cn.rongcloud.rce.kit.ui.plugin.RceGroupVideoMeetingPlugin;
import cn.rongcloud.rce.kit.ui.rtc.OnlineMeetingSelectMultiContactInGroupActivity;
import io.rong.imlib.model.Conversation;

/** The group side (the private call from a chat is io.rong.callkit.CallJobTest): a group chat's meeting entry
 * opens the pick of the group's members. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CallFromChatJobTest {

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
    public void aGroupMeetingStartsWithThePickOfTheGroupsMembers() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        // The callback is empty: the test neither waits for nor checks the result of the save.
        UniformAuth.getInstance().saveUniformPermissions(Collections.singletonList("chat:rtc"), (type, state) -> { });
        // Grants camera and microphone on Robolectric's shadow application, so runtime permission
        // checks on them pass.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ChatActivity group = Chats.open(driver, main, Conversation.ConversationType.GROUP, "g1");
        Chats.plugin(driver, group, RceGroupVideoMeetingPlugin.class);
        Activity pick = driver.follow(OnlineMeetingSelectMultiContactInGroupActivity.class);
        RecyclerView members = pick.findViewById(R.id.recyclerView);
        // The adapter's item count is polled until it reaches 3, the member count expected for
        // group g1 from the servers.
        driver.waitFor("the group's members", () -> members.getAdapter().getItemCount() == 3);
    }
}
