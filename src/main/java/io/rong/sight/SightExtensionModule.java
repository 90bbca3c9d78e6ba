package io.rong.sight;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.rong.imkit.conversation.extension.IExtensionModule;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.SightMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The short-video module of the input panel: it registers the short-video message type and gives
 * every conversation the short-video plugin.
 */
public class SightExtensionModule implements IExtensionModule {

    @Override
    public void onInit(Context context, String appKey) {
        onInit(appKey);
    }

    /**
     * Registers the short-video message type; subclasses add their own set-up after it.
     */
    public void onInit(String appKey) {
        RongIMClient.registerMessageType(SightMessage.class);
    }

    @Override
    public void onAttachedToExtension(Fragment fragment, RongExtension extension) {
    }

    @Override
    public void onDetachedFromExtension() {
    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> pluginModules = new ArrayList<>();
        pluginModules.add(new SightPlugin());
        return pluginModules;
    }
}
