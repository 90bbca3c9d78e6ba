/*
 * Hosts a FavoritesListFragment below a tappable search bar. Launch extras for single-forward
 * support, a conversation target id and a conversation type are passed to the fragment when it is
 * first created. Tapping the search bar opens FavoritesSearchCenterActivity. The back key is
 * offered to the fragment first, and the activity finishes only when the fragment does not handle
 * it.
 */
package cn.rongcloud.rce.kit.ui.favorites.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.favorites.fragment.FavoritesListFragment;

public class FavoritesListActivity extends BaseActivity {

    private FavoritesListFragment favoritesListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_favorites_list_activity);
        initSearchBar();
        initFragment();
    }

    private void initSearchBar() {
        findViewById(R.id.lly_actionbar_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps on the same view in quick succession are dropped, so the search
                // screen opens once.
                if (isFastDoubleClick(v.getId())) {
                    return;
                }
                onOptionClick();
            }
        });
    }

    @Override
    public void onCreateActionBar(final ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
        actionBar.setTitle(R.string.rce_favorites);
        // The bar's option button is hidden; the search bar triggers the same onOptionClick
        // instead.
        actionBar.setOptionVisible(View.GONE);
    }

    private void initFragment() {
        // A fragment restored under this tag after recreation keeps its state, so no second one is
        // added.
        favoritesListFragment = (FavoritesListFragment) getSupportFragmentManager()
                .findFragmentByTag("favoritesListFragment");
        if (favoritesListFragment != null) {
            return;
        }
        // Missing extras fall back to false, null and 0.
        favoritesListFragment = FavoritesListFragment.newInstance(
                getIntent().getBooleanExtra("support_single_forward", false)
                , getIntent().getStringExtra("conversation_target_id")
                , getIntent().getIntExtra("conversation_type", 0)
        );
        getSupportFragmentManager().beginTransaction().add(R.id.favorites_list_container,
                favoritesListFragment, "favoritesListFragment").commitAllowingStateLoss();
    }

    @Override
    public void onOptionClick() {
        Intent intent = new Intent(this, FavoritesSearchCenterActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The activity finishes only when onBackPressed returns false; true means the fragment
            // handled the key itself. This method returns false for every key, including back.
            if (favoritesListFragment != null && !favoritesListFragment.onBackPressed()) {
                finish();
            }
        }
        return false;
    }

}
