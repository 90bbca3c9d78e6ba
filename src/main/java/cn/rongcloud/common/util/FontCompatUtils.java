/*
 * Forces the text scale of a Resources object back to 1, in place.
 */
package cn.rongcloud.common.util;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * 固定字体缩放：应用内文字不跟随系统字体大小设置。
 */
public class FontCompatUtils {

    /**
     * 字体缩放不为 1 时把它恢复为 1，返回同一个 Resources。
     */
    public static Resources getResources(Resources resources) {
        if (resources == null) {
            return null;
        }
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1f) {
            // Copies the configuration, sets the scale to 1, and applies it with
            // updateConfiguration, which alters the given Resources itself: a scale of 1.3 becomes
            // 1 for later lookups through it.
            Configuration newConfig = new Configuration(configuration);
            newConfig.fontScale = 1f;
            resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        }
        return resources;
    }
}
