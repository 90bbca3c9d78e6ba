/*
 * Deletes the favorites checked in FavoritesListFragment in one batch request. On success it
 * broadcasts their uids through EventBus so listeners can drop them, and shows a toast. The
 * fragment passed to onClick must be a FavoritesListFragment.
 */
package cn.rongcloud.rce.kit.ui.favorites.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.FavoritesEvent;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;
import cn.rongcloud.rce.kit.ui.favorites.fragment.FavoritesListFragment;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.eventbus.EventBus;
import io.rong.imkit.actions.IClickActions;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDeleteClickAction implements IClickActions {

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources()
                      .getDrawable(R.drawable.rce_selector_multi_delete);
    }

    @Override
    public String obtainDrawableText(Context context) {
        // Returns null, so this action has only an icon and no label.
        return null;
    }

    @Override
    public void onClick(Fragment curFragment) {
        List< UIFavoritesInfo > checkedFavorites = ((FavoritesListFragment) curFragment).getCheckedFavorites();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < checkedFavorites.size(); i++) {
             // Favorites are identified to the server and to event listeners by their
             // FavoritesInfo uid.
             list.add(checkedFavorites.get(i).getFavoritesInfo().getUid());
        }
        FavoritesTask.getInstance().deleteBatchFavorite(list, new BooleanResultCallback() {

            @Override
            public void onTrueOnUiThread() {
                // Only the true result is handled here. The posted event carries the same uid list
                // that was sent in the request.
                EventBus.getDefault().post(new FavoritesEvent.FavoritesBatchDeleteEvent(list));
                Toast.makeText(curFragment.getActivity(), R.string.rce_delete_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
