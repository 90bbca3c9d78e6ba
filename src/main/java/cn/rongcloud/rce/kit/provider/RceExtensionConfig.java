/*
 * Builds the list of input-panel plugin modules for a conversation, choosing them on each call
 * from the conversation type and from permission and feature checks. Image and sight plugins come
 * first. Call or group meeting plugins follow when the "chat:rtc" permission is held. Red packet,
 * file, cloud document, favorites and location plugins come after that. A LinkedHashSet keeps
 * insertion order, so the order of the returned list is the order of the add calls.
 */
package cn.rongcloud.rce.kit.provider;

import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.ui.plugin.RceCloudDocCreatePlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceCloudDocSendPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceCombineCallPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceCombineImagePlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceCombineLocationPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceFilePlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceGroupVideoMeetingPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceSightPlugin;
import cn.rongcloud.rce.kit.ui.plugin.SendRedPacketPlugin;

import com.brivario.teams.favorites.plugin.FavoritesPlugin;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.conversation.extension.DefaultExtensionConfig;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RceExtensionConfig extends DefaultExtensionConfig {

    private static final String TAG = "RceExtensionModule";

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType, String targetId) {
        SLog.d("Teams-Log","pluginModuleName",conversationType.getName());
        // Insertion order is kept, so moving an add call moves that plugin's position in the
        // returned list.
        Set set = new LinkedHashSet();
        set.add(new RceCombineImagePlugin());
        set.add(new RceSightPlugin());
        CommonCacheUtil commonCacheUtil = CommonCacheUtil.getInstance();
        // Calling needs the "chat:rtc" permission. Private chats also need the video plugin
        // feature switched on, group chats get the meeting plugin without that feature check, and
        // other conversation types get neither.
        if (commonCacheUtil.hasPermission("chat:rtc")) {
            if(conversationType.equals(Conversation.ConversationType.PRIVATE)){
                boolean rtcOpenStatus = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_VIDEO_PLUGIN);
                if(rtcOpenStatus){
                    set.add(new RceCombineCallPlugin());
                }
            }else if(conversationType.equals(Conversation.ConversationType.GROUP)){
                set.add(new RceGroupVideoMeetingPlugin());
            }
        }

        // The red packet and cloud document plugins depend on UniformAuth checks, not on the
        // cached permissions used above.
        if (UniformAuth.getInstance().hasPermission("g:qifupay")) {
            set.add(new SendRedPacketPlugin());
        }
        set.add(new RceFilePlugin()); //文件
        // Both document plugins are added together or not at all, with send before create.
        if(UniformAuth.getInstance().hasTabDoc()){
            set.add(new RceCloudDocSendPlugin()); //发送云文档
            set.add(new RceCloudDocCreatePlugin()); //创建文档
        }
        set.add(new FavoritesPlugin()); //收藏

        set.add(new RceCombineLocationPlugin());
        // Copies the set into a new ArrayList, so each call returns a fresh list in insertion
        // order.
        return new ArrayList<>(set);
    }

}
