/*
 * Base class for favorites detail providers. Subclasses create and bind the view and handle taps,
 * while forwarding and deleting a favorite are shared here. stopAudioPlay does nothing unless a
 * subclass overrides it, as the voice provider does.
 */
package cn.rongcloud.rce.kit.ui.favorites.provider;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.FavoritesEvent;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.eventbus.EventBus;

public abstract class SimpleFavoritesDetailProvider implements IFavoritesDetailProvider<UIFavoritesInfo>{


  public void stopAudioPlay(UIFavoritesInfo data) {

  }

  @Override
  public abstract void bindView(View v, UIFavoritesInfo data);

  @Override
  public abstract View newView(Context context, ViewGroup container);

  @Override
  public abstract void onItemClick(View v, UIFavoritesInfo data);

  @Override
  public abstract void onItemLongClick(View v, UIFavoritesInfo data);

  public void onItemForwardClick(final View v, final UIFavoritesInfo data) {
    // Opens the forward screen in single-forward mode, with the favorited message itself as what
    // gets forwarded.
    Intent intent = new Intent(v.getContext(), ForwardActivity.class);
    intent.putExtra(ForwardConst.SINGLE_FORWARD, true);
    intent.putExtra(ForwardConst.FORWARD_MESSAGE, data.getMessage());

    v.getContext().startActivity(intent);
  }

  public void onItemDeleteClick(final View v, final UIFavoritesInfo data) {
    // Deletion is keyed by the favorite's uid, and only the success callback is overridden. On
    // success, on the UI thread, a toast is shown and a single-delete event carrying the same uid
    // is posted to EventBus subscribers.
    FavoritesTask.getInstance()
        .deleteSingleFavorite(data.getFavoritesInfo().getUid(),
            new BooleanResultCallback() {
              @Override
              public void onTrueOnUiThread() {
                Toast.makeText(v.getContext(), R.string.rce_delete_success,
                    Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(
                    new FavoritesEvent.FavoritesSingleDeleteEvent(
                        data.getFavoritesInfo().getUid()));
              }
            });

  }
}
