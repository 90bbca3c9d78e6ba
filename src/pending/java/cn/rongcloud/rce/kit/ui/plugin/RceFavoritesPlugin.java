/*
 * Wraps the favorites plugin so that it shows this app's icon and collapses the extension panel
 * once the parent's click handling has finished.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.plugin.FavoritesPlugin;

import io.rong.imkit.RongExtension;

public class RceFavoritesPlugin extends FavoritesPlugin {

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rce_ic_ext_plugin_favorites);
    }

    @Override
    public void onClick(Fragment fragment, RongExtension extension) {
        super.onClick(fragment, extension);
        // Runs after super.onClick, so the panel folds only after the parent has acted.
        extension.collapseExtension();
    }

}
