/*
 * Keeps all of the parent location plugin's behaviour and only replaces the drawable shown in the
 * plugin panel.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.widget.provider.LocationPlugin;

/**
 * 在默认的 LocationPlugin 基础上修改的，
 */
public class RceLocationPlugin extends LocationPlugin {

    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rce_ic_ext_plugin_location);
    }
}
