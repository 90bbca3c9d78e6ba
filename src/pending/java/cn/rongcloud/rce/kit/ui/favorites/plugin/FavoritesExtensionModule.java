/*
 * Adds a favorites plugin to the chat input extension, but only for some conversation types. Every
 * lifecycle callback is empty, so the module keeps no state and only getPluginModules has an
 * effect.
 */
package cn.rongcloud.rce.kit.ui.favorites.plugin;

import cn.rongcloud.rce.kit.ui.plugin.RceFavoritesPlugin;

import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtension;
import io.rong.imkit.emoticon.IEmoticonTab;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class FavoritesExtensionModule implements IExtensionModule {
  @Override
  public void onInit(String appKey) {}

  @Override
  public void onConnect(String token) {}

  @Override
  public void onAttachedToExtension(RongExtension extension) {}

  @Override
  public void onDetachedFromExtension() {}

  @Override
  public void onReceivedMessage(Message message) {}

  @Override
  public void onDisconnect() {}

  @Override
  public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
    List<IPluginModule> pluginModules = new ArrayList<>();
    // Only private, group and app public service conversations get the one RceFavoritesPlugin. Any
    // other type gets an empty list, which is still non-null.
    if (conversationType.equals(Conversation.ConversationType.PRIVATE)
        || conversationType.equals(Conversation.ConversationType.GROUP)
        || conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
      pluginModules.add(new RceFavoritesPlugin());
    }
    return pluginModules;
  }

  @Override
  public List<IEmoticonTab> getEmoticonTabs() {
    // No emoticon tabs are added. The value is null, not an empty list, unlike getPluginModules.
    return null;
  }
}
