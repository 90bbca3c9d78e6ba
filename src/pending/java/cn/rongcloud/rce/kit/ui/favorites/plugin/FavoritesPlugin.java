/*
 * An input-panel plugin whose icon and title come from resources. When tapped, it opens the
 * favorites list and passes along the conversation's target id, its numeric type and a
 * single-forward flag.
 */
package cn.rongcloud.rce.kit.ui.favorites.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.activity.FavoritesListActivity;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;

public class FavoritesPlugin implements IPluginModule {
  @Override
  public Drawable obtainDrawable(Context context) {
    return ContextCompat.getDrawable(context, R.drawable.rce_favorites_plugin_selector);
  }

  @Override
  public String obtainTitle(Context context) {
    return context.getString(R.string.rce_favorites);
  }

  @Override
  public void onClick(final Fragment currentFragment, final RongExtension extension) {
    // The extra keys are plain string literals, so the receiving activity must read them with the
    // same spelling. The conversation type is sent as its int value, not as the enum.
    Intent intent = new Intent(currentFragment.getActivity(), FavoritesListActivity.class);
    intent.putExtra("support_single_forward", true);
    intent.putExtra("conversation_target_id", extension.getTargetId());
    intent.putExtra("conversation_type", extension.getConversationType().getValue());

    currentFragment.getActivity().startActivity(intent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

  }
}
