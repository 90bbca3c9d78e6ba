/*
 * Multi-select toolbar action that deletes the checked favorites in one batch request. It collects
 * the uid of every checked item from the list fragment and passes them to
 * FavoritesTask.deleteBatchFavorite. On success it posts a FavoritesBatchDeleteEvent with the same
 * id list and shows a toast.
 */
package com.brivario.teams.favorites.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesEvent;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.fragment.FavoritesListFragment;

import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FavoritesDeleteClickAction implements IClickActions {
    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_multi_delete);
    }

    @Override
    public String obtainDrawableText(Context context) {
        // Falls back to an empty label when no context is given, where obtainDrawable would throw
        // instead.
        String text = "";
        if (context != null) {
            text = context.getString(R.string.favorites_delete);
        }
        return text;
    }

    @Override
    public void onClick(final Fragment curFragment) {
        // The host fragment must be a FavoritesListFragment, because any other fragment fails this
        // cast with ClassCastException.
        final List<UIFavoritesInfo> checkedFavorites =
                ((FavoritesListFragment) curFragment).getCheckedFavorites();
        final List<String> ids = new ArrayList<>();

        for (int i = 0; i < checkedFavorites.size(); i++) {
            // Every checked item needs a non-null FavoritesInfo, since getUid is called on it
            // directly. Ids keep the order of the checked list.
            ids.add(checkedFavorites.get(i).getFavoritesInfo().getUid());
        }
        FavoritesTask.getInstance().deleteBatchFavorite(ids, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                // The event carries the exact list sent in the request, so subscribers remove the
                // same entries that were deleted.
                EventBus.getDefault().post(new FavoritesEvent.FavoritesBatchDeleteEvent(ids));
                Toast.makeText(curFragment.getActivity(), R.string.favorites_delete_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean filter(UiMessage message) {
        // Always returns false for any message passed in.
        return false;
    }

}
