/*
 * Adds a favorites entry to the conversation extension panel. It supplies the entry's icon and
 * title. On tap it opens FavoritesListActivity for the panel's current conversation, then reports
 * a usage event. Nothing is received back from that screen.
 */
package com.brivario.teams.favorites.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.radar.RadarUtils;

import com.brivario.teams.R;
import com.brivario.teams.favorites.activity.FavoritesListActivity;

import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;

public class FavoritesPlugin implements IPluginModule {

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.qf_ic_ext_plugin_favorites);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.favorites_title);
    }

    @Override
    public void onClick(Fragment fragment, final RongExtension extension, int i) {
        Intent intent = new Intent(fragment.getActivity(), FavoritesListActivity.class);
        // The flag is passed as a fixed true extra on every launch.
        intent.putExtra("support_single_forward", true);
        // Target id and the conversation type's integer value identify the conversation the panel
        // belongs to.
        intent.putExtra("conversation_target_id", extension.getTargetId());
        intent.putExtra("conversation_type", extension.getConversationType().getValue());

        fragment.getActivity().startActivity(intent);
        // Account key is domain account, an underscore, then account name, so "dom" and "acct"
        // give "dom_acct".
        String domainAccount = CacheManager.getInstance().getCacheGetWayDomainAccount()
                + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
        // The event is sent after startActivity returns, with category "extension_plugin" and
        // action "favorites_send".
        RadarUtils.getInstance().onEventVersion2("extension_plugin", domainAccount, "favorites_send");
    }

    /**
     * Left empty because onClick launches with startActivity, not for a result.
     */
    @Override
    public void onActivityResult(int i, int i1, Intent intent) {

    }
}
