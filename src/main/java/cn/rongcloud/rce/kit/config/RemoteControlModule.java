/*
 * Loads the optional remote-control extension by reflection, so the app runs whether or not those
 * classes are packaged. getInstance builds the module through a Context constructor and returns
 * null on any failure. isMounted and getPluginClass only check that the classes can be loaded.
 * isEnabled requires both the remote-control feature flag and a loadable module.
 */
package cn.rongcloud.rce.kit.config;

import android.content.Context;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.conversation.extension.IExtensionModule;
import io.rong.imkit.rcelib.FeatureConfigManager;

import java.lang.reflect.Constructor;

public class RemoteControlModule {
    private static final String TAG = "RemoteControlModule";
    private static final String path = "io.rong.wrapper.RemoteControlExtensionModule";
    private static final String pluginClass = "io.rong.plugin.RemoteControlPlugin";

    public static IExtensionModule getInstance(Context context) {
        IExtensionModule module = null;
        try {
            Class clazz = Class.forName(path);
            Constructor constructor = clazz.getConstructor(new Class[]{Context.class});
            module = (IExtensionModule) constructor.newInstance(new Object[]{context});
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "No module: " + e.getMessage());
        }
        return module;
    }

    public static boolean isMounted() {
        try {
            Class clazz = Class.forName(path);
            if (clazz != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static Class getPluginClass() {
        try {
            return Class.forName(pluginClass);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isEnabled() {
        // The feature flag is checked first and && short-circuits, so no class lookup happens
        // while the feature is off.
        return FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_REMOTE_CONTROL) &&
                isMounted();
    }
}
