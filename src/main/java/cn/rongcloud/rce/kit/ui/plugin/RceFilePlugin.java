/*
 * Uses the kit's file plugin with its own icon, and collapses the extension panel after the
 * inherited click handling runs.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.FilePlugin;

/**
 * 文件插件
 *
 */
public class RceFilePlugin extends FilePlugin {
    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.qf_ic_ext_plugin_file);
    }

    /**
     * The parent FilePlugin handles the whole click; this override only adds the panel collapse
     * afterwards.
     */
    @Override
    public void onClick(Fragment currentFragment, RongExtension extension, int requestCode) {
        super.onClick(currentFragment, extension, requestCode);
        extension.collapseExtension();
    }
}
