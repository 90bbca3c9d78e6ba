/*
 * Builds the ordered list of input plugins offered for a conversation type. Plugins are collected
 * into a LinkedHashSet, so the returned list follows the order of the add calls. The image plugin
 * comes first, then the audio and video plugins for private chats, then the framework's internal
 * plugins with their audio and video entries swapped or dropped by feature flags. Sight, meeting
 * and location plugins follow, and file, favorites and destruct plugins come last. Feature
 * switches come from FeatureConfigManager and the destruct switch from a boolean app resource, and
 * both are read on every call.
 */
package cn.rongcloud.rce.kit.provider;

import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.plugin.RceAudioPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceCombineLocationPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceDefaultLocationPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceDestructPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceFavoritesPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceFilePlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceGroupVideoMeetingPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceImagePlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceSightPlugin;
import cn.rongcloud.rce.kit.ui.plugin.RceVideoPlugin;
import io.rong.imkit.rcelib.FeatureConfigManager;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.manager.InternalModuleManager;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class RceExtensionModule extends DefaultExtensionModule {
    private static final String TAG = "RceExtensionModule";

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        SLog.d("Teams-Log", "pluginModuleName", conversationType.getName());

        List<IPluginModule> moduleList;
        // Insertion order is kept, so the sequence of add calls below decides the panel order; for
        // a GROUP with location on, the result is image, internal plugins, sight, group meeting,
        // combined location, file, favorites.
        Set linkedHashSet = new LinkedHashSet();

        linkedHashSet.add(new RceImagePlugin());

        // Only private chats get these up front, gated by the *_PLUGIN flags, which are separate
        // from the CONFIG_AUDIO and CONFIG_VIDEO flags checked on the internal plugins below.
        if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
            if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_AUDIO_PLUGIN)) {
                linkedHashSet.add(new RceAudioPlugin());
            }
            if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_VIDEO_PLUGIN)) {
                linkedHashSet.add(new RceVideoPlugin());
            }
        }

        // Chat-like types take the internal plugins, public service types fall to the else branch,
        // and any other type skips both, ending with just the image and file plugins.
        if (conversationType.equals(Conversation.ConversationType.GROUP) ||
            conversationType.equals(Conversation.ConversationType.DISCUSSION) ||
            conversationType.equals(Conversation.ConversationType.PRIVATE) ||
            conversationType.equals(Conversation.ConversationType.ENCRYPTED)) {
            List<IPluginModule> internalPlugins = InternalModuleManager.getInstance().getInternalPlugins(conversationType);
            // A ListIterator is used so entries can be replaced or removed in place while walking
            // the list; set and remove are each valid right after next, and each element gets at
            // most one of them.
            ListIterator<IPluginModule> iterator = internalPlugins.listIterator();
            SLog.d("Teams-Log", "pluginModuleName", "" + internalPlugins.size());
            // Replace the default audio/video plugins with the Rce ones, or drop them when disabled
            while (iterator.hasNext()) {
                IPluginModule pluginModule = iterator.next();
                String name = pluginModule.getClass().getSimpleName();
                SLog.d("Teams-Log", "pluginModuleName", name);
                // Matching is by simple class name, so a subclass with a different name is left as
                // it is.
                if (name.equals("AudioPlugin")) {
                    if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_AUDIO)) {
                        iterator.set(new RceAudioPlugin());
                    } else {
                        iterator.remove();
                    }
                    continue;
                }
                if (name.equals("VideoPlugin")) {
                    if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_VIDEO)) {
                        iterator.set(new RceVideoPlugin());
                    } else {
                        iterator.remove();
                    }
                }
            }
            // Added after the swap loop, so internal plugins come after the image plugin and any
            // private-chat audio and video plugins already in the set.
            linkedHashSet.addAll(internalPlugins);
            linkedHashSet.add(new RceSightPlugin());
            if (conversationType.equals(Conversation.ConversationType.GROUP)) {
                linkedHashSet.add(new RceGroupVideoMeetingPlugin());
            }
            if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_LOCATION)) {
                if (!conversationType.equals(Conversation.ConversationType.ENCRYPTED)) {
                    linkedHashSet.add(new RceCombineLocationPlugin());
                } else {
                    linkedHashSet.add(new RceDefaultLocationPlugin());
                }
            }
        } else if (conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE) ||
                    conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
            if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_LOCATION)) {
                linkedHashSet.add(new RceDefaultLocationPlugin());
            }
        }
        // Encrypted chats get no file plugin; every other type, public service included, gets it
        // here near the end.
        if (!conversationType.equals(Conversation.ConversationType.ENCRYPTED)) {
            linkedHashSet.add(new RceFilePlugin());
        }
        if (conversationType.equals(Conversation.ConversationType.PRIVATE) ||
            conversationType.equals(Conversation.ConversationType.GROUP) ||
            conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
            linkedHashSet.add(new RceFavoritesPlugin());
        }
        // The destruct plugin needs both a private chat and the rc_open_destruct_plugin resource
        // set to true.
        boolean destructEnable = Conversation.ConversationType.PRIVATE.equals(conversationType);
        boolean openDestructPlugin = MultiDexApp.getContext().getResources().getBoolean(R.bool.rc_open_destruct_plugin);
        if (destructEnable && openDestructPlugin) {
            linkedHashSet.add(new RceDestructPlugin());
        }
        moduleList = new ArrayList(linkedHashSet);
        return moduleList;
    }
}
