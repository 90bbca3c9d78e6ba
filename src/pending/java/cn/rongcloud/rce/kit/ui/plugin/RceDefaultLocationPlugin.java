/*
 * Reuses the library location plugin with this app's own icon, and collapses the extension panel
 * after the parent's click handling has run.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.DefaultLocationPlugin;

/**
 * 在默认的 DefaultLocationPlugin 基础上修改的，
 */
public class RceDefaultLocationPlugin extends DefaultLocationPlugin {
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rce_ic_ext_plugin_location);
    }

    public void onClick(Fragment currentFragment, RongExtension extension) {
        super.onClick(currentFragment, extension);
        // Runs after super.onClick, so the panel folds only once the parent has acted.
        extension.collapseExtension();
    }
}
