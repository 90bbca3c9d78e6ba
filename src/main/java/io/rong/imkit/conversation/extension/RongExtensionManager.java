package io.rong.imkit.conversation.extension;

import android.content.Context;

import io.rong.imkit.IMCenter;
import io.rong.imkit.feature.mention.IExtensionInterceptListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The input's configuration shared by all conversations: the extension modules, the config that
 * decides the "+" board and emoticon tabs, and the listener that may take over a text before it is
 * sent.
 */
public class RongExtensionManager {

    private final List<IExtensionModule> extensionModules = new CopyOnWriteArrayList<>();
    private DefaultExtensionConfig extensionConfig = new DefaultExtensionConfig();
    private IExtensionInterceptListener extensionInterceptListener;
    private String appKey;

    private static class Holder {
        private static final RongExtensionManager INSTANCE = new RongExtensionManager();
    }

    public static RongExtensionManager getInstance() {
        return Holder.INSTANCE;
    }

    private RongExtensionManager() {
    }

    /** The app key the kit was set up with, handed to modules when they are registered. */
    public void init(String appKey) {
        this.appKey = appKey;
    }

    /** The live list of modules. */
    public List<IExtensionModule> getExtensionModules() {
        return extensionModules;
    }

    /** Adds the module (once) and sets it up. */
    public void registerExtensionModule(IExtensionModule module) {
        if (module == null || extensionModules.contains(module)) {
            return;
        }
        extensionModules.add(module);
        Context context = IMCenter.getInstance().getContext();
        module.onInit(context, appKey);
    }

    public void unregisterExtensionModule(IExtensionModule module) {
        extensionModules.remove(module);
    }

    public void setExtensionConfig(DefaultExtensionConfig config) {
        this.extensionConfig = config == null ? new DefaultExtensionConfig() : config;
    }

    public DefaultExtensionConfig getExtensionConfig() {
        return extensionConfig;
    }

    public void setExtensionInterceptListener(IExtensionInterceptListener listener) {
        this.extensionInterceptListener = listener;
    }

    public IExtensionInterceptListener getExtensionInterceptListener() {
        return extensionInterceptListener;
    }
}
