/*
 * Hosts a FavoritesDetailFragment for the single favorite passed in the "item_data" extra. The
 * options menu passes forward and delete on to that fragment. The activity stays on EventBus from
 * createApp until onDestroy and closes itself when a single-delete event names its own uid.
 */
package com.brivario.teams.favorites.activity;

import android.os.Bundle;

import cn.rongcloud.BaseActivity;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesEvent;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.fragment.FavoritesDetailFragment;

import io.rong.imkit.widget.dialog.OptionsPopupDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritesDetailActivity extends BaseActivity {
    private UIFavoritesInfo uiFavoritesInfo;
    private FavoritesDetailFragment fragment;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_favorites_activity_detail);
        // Registration must be matched by the unregister call in onDestroy, or EventBus keeps a
        // reference to this finished activity.
        EventBus.getDefault().register(this);
        uiFavoritesInfo = getIntent().getParcelableExtra("item_data");

        // The fragment is looked up by tag first, so an instance restored after recreation is
        // reused instead of a second one being added. commitAllowingStateLoss still commits if the
        // state has already been saved.
        fragment = (FavoritesDetailFragment) getSupportFragmentManager().findFragmentByTag("favoritesDetailFragment");
        if (fragment == null) {
            fragment = FavoritesDetailFragment.newInstance(uiFavoritesInfo);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.favorites_detail_container, fragment, "favoritesDetailFragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // The bar is kept in the inherited actionBar field as well as being configured here.
        this.actionBar = actionBar;
        actionBar.setTitle(R.string.favorites_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onOptionClick() {
        OptionsPopupDialog.newInstance(this,
                new String[]{getResources().getString(R.string.favorites_forward),
                getResources().getString(R.string.favorites_delete)})
                .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        if (which == 0) {
                            // fragment is always set once createApp has run, either found by tag
                            // or newly created. Index 0 forwards and index 1 deletes.
                            fragment.onFavoritesForward();
                        } else if (which == 1) {
                            fragment.onFavoritesDelete();
                        }
                    }
                })
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FavoritesEvent.FavoritesSingleDeleteEvent event) {
        // Needs uiFavoritesInfo and its FavoritesInfo to be non-null. A delete event for another
        // uid is ignored.
        if (uiFavoritesInfo.getFavoritesInfo().getUid().equals(event.getUid())) {
            finish();
        }
    }
}
