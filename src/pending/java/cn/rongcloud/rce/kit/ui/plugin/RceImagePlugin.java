/*
 * Reuses the library image picker plugin with this app's icon, and collapses the extension panel
 * after the parent's click handling runs.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.ImagePlugin;

/**
 * 在默认的 ImagePlugin 基础上修改的，
 */
public class RceImagePlugin extends ImagePlugin {
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rce_ic_ext_plugin_image);
    }

    public void onClick(Fragment currentFragment, RongExtension extension) {
        super.onClick(currentFragment, extension);
        // Runs after super.onClick, so the parent has already acted when the panel folds.
        extension.collapseExtension();
    }

}
