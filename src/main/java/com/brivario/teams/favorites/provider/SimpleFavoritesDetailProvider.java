/*
 * Base class for the favorites detail providers. Subclasses supply the view, its binding and tap
 * handling, while forward and delete are shared here. stopAudioPlay does nothing by default; the
 * voice provider overrides it.
 */
package com.brivario.teams.favorites.provider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesEvent;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Message;

import org.greenrobot.eventbus.EventBus;

public abstract class SimpleFavoritesDetailProvider implements IFavoritesDetailProvider<UIFavoritesInfo> {
    @Override
    public abstract View newView(Context context, ViewGroup group);

    @Override
    public abstract void bindView(View itemView, UIFavoritesInfo data);

    @Override
    public abstract void onItemClick(View itemView, UIFavoritesInfo data);

    @Override
    public abstract void onItemLongClick(View itemView, UIFavoritesInfo data);

    public void stopAudioPlay(UIFavoritesInfo uiFavoritesInfo){

    }

    public void onItemForwardClick(View itemView, UIFavoritesInfo data) {
        // Hands the stored message to the SDK's forward screen, with the two flags passed as
        // given.
        Message message=data.getMessage();
        RouteUtils.routeToForwardActivity(itemView.getContext(), message,true,false);
    }

    public void onItemDeleteClick(View itemView, UIFavoritesInfo data) {
        // Deletes by the favorite's uid. Only the success callback is overridden: on the UI thread
        // it shows a toast and posts a FavoritesSingleDeleteEvent with the same uid, so listeners
        // can drop the item.
        FavoritesTask.getInstance().deleteSingleFavorite(data.getFavoritesInfo().getUid(), new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Toast.makeText(itemView.getContext(), R.string.favorites_delete_success, Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new FavoritesEvent.FavoritesSingleDeleteEvent(data.getFavoritesInfo().getUid()));
            }
            
        });
    }
}
