package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brivario.teamslib.config.UniformAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.morewindow.MoreWindowChatActivity;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import io.rong.picture.preview.MultiPicturesPreviewByDateActivity;

/**
 * The chat screen as ProviderConfig.init (run by the application at start) joins it: the conversation route opens
 * ChatActivity, whose input board carries the plugins RceExtensionConfig picks by conversation type and permission,
 * and the screens reached from the chat. One method: the app's singletons outlive a test, and the start is launched once.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ChatJobsTest {

    private final AppDriver driver = new AppDriver();
    private Activity screen;

    @Before
    public void start() {
        AppDriver.startServers();
        screen = driver.launchPastPrivacy();
    }

    @After
    public void tearDown() {
        // the servers stay for the JVM: the app keeps their addresses in static fields
        driver.close();
    }

    private ChatActivity chat;

    private List<String> plugins(Conversation.ConversationType type, String targetId) {
        RouteUtils.routeToConversationActivity(screen, type, targetId);
        chat = driver.follow(ChatActivity.class);
        RongExtension extension = chat.findViewById(io.rong.imkit.R.id.rc_extension);
        assertEquals(targetId, extension.getTargetId());
        List<String> names = new ArrayList<>();
        for (IPluginModule plugin : extension.getPluginModules()) {
            names.add(plugin.getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void chatScreenFollowsConversationTypeAndPermissions() throws InterruptedException {
        assertEquals(Arrays.asList("RceCombineImagePlugin", "RceSightPlugin", "RceFilePlugin", "FavoritesPlugin",
                "RceCombineLocationPlugin"), plugins(Conversation.ConversationType.PRIVATE, "MDEP0002"));

        UniformAuth.getInstance().saveUniformPermissions(Arrays.asList("chat:rtc", "g:qifupay", UniformAuth.PERMISSION_DOC),
                (type, state) -> { });
        List<String> group = plugins(Conversation.ConversationType.GROUP, "g1");
        assertTrue(group.toString(), group.containsAll(Arrays.asList("RceGroupVideoMeetingPlugin", "SendRedPacketPlugin",
                "RceCloudDocSendPlugin", "RceCloudDocCreatePlugin")));
        assertFalse(group.contains("RceCombineCallPlugin"));
        List<String> single = plugins(Conversation.ConversationType.PRIVATE, "MDEP0002");
        assertTrue(single.contains("RceCombineCallPlugin") && !single.contains("RceGroupVideoMeetingPlugin"));

        // the chat's "more" button opens the settings screen of its conversation type
        driver.click(driver.view(chat, R.id.ibtn_more));
        PrivateChatDetailActivity detail = driver.follow(PrivateChatDetailActivity.class);
        // from the settings: the chat's files, links, and pictures by date
        driver.click(driver.view(detail, R.id.itv_msg_file));
        driver.follow(FileListActivity.class);
        driver.back();
        Thread.sleep(1000); // the settings take one click a second
        driver.click(driver.view(detail, R.id.itv_msg_org_url));
        driver.follow(HistoryOgUrlListActivity.class);
        driver.back();
        Thread.sleep(1000);
        driver.click(driver.view(detail, R.id.itv_msg_images));
        driver.follow(MultiPicturesPreviewByDateActivity.class);
        // the extra window a floating chat opens
        RouteUtils.routeToMoreWindowConversationActivity(screen, Conversation.ConversationType.PRIVATE, "MDEP0002", true, 0, null);
        driver.follow(MoreWindowChatActivity.class);
        RouteUtils.routeToConversationActivity(screen, Conversation.ConversationType.GROUP, "g1");
        driver.click(driver.view(driver.follow(ChatActivity.class), R.id.ibtn_more));
        driver.follow(GroupChatDetailActivity.class);
    }
}
