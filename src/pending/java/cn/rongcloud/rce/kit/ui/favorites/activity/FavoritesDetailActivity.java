/*
 * Hosts a FavoritesDetailFragment for one favorite and sends the action bar's option menu choices
 * to it. The favorite comes from the "item_data" extra. The activity is registered on the EventBus
 * between onCreate and onDestroy, and it closes itself when a FavoritesSingleDeleteEvent for the
 * same uid is posted, such as after a delete in the fragment or in a preview screen.
 */
package cn.rongcloud.rce.kit.ui.favorites.activity;

import android.os.Bundle;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.favorites.FavoritesEvent;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;
import cn.rongcloud.rce.kit.ui.favorites.fragment.FavoritesDetailFragment;

import io.rong.eventbus.EventBus;
import io.rong.imkit.utilities.OptionsPopupDialog;

/**
 * 收藏详情界面
 */
public class FavoritesDetailActivity extends BaseActivity {

    private FavoritesDetailFragment fragment;
    private UIFavoritesInfo uiFavoritesInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rce_favorites_activity_detail);
        // Registering here and unregistering in onDestroy limit event delivery to the activity's
        // lifetime.
        EventBus.getDefault().register(this);
        uiFavoritesInfo = getIntent().getParcelableExtra("item_data");
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so it is reused instead of adding a second copy into the container.
        if (savedInstanceState != null) {
            fragment = (FavoritesDetailFragment) getSupportFragmentManager()
                    .findFragmentByTag("favoritesDetailFragment");
        }
        if (fragment == null) {
            fragment = FavoritesDetailFragment.newInstance(uiFavoritesInfo);
            getSupportFragmentManager().beginTransaction().add(R.id.favorites_detail_container,
                    fragment, "favoritesDetailFragment").commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
        actionBar.setTitle(R.string.rce_favorites);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onOptionClick() {
        // Index 0 forwards and index 1 removes; both are passed to the fragment, which does the
        // actual work.
        String[] itemNames = new String[]{
                getResources().getString(R.string.rce_transfer_picture),
                getResources().getString(R.string.rce_remove)
        };

        OptionsPopupDialog.newInstance(this, itemNames)
                .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        if (which == 0) {
                            fragment.onFavoritesForward();
                        } else if (which == 1) {
                            fragment.onFavoritesDelete();
                        }
                    }
                }).show();
    }

    public void onEventMainThread(FavoritesEvent.FavoritesSingleDeleteEvent event) {
        // Compares against the uid of the favorite this screen shows, so events for other
        // favorites are ignored.
        if (uiFavoritesInfo.getFavoritesInfo().getUid().equals(event.getUid())) {
            finish();
        }
    }
}
