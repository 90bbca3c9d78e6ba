/*
 * Entry screen for the favorites list. A search bar opens FavoritesSearchCenterActivity, and the
 * FavoritesListFragment is added once, configured from the launch Intent's extras. The options
 * button and the back key are passed to the fragment first, and the activity closes with its exit
 * transition only when the fragment does not handle back.
 */
package com.brivario.teams.favorites.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.R;
import com.brivario.teams.favorites.fragment.FavoritesListFragment;

public class FavoritesListActivity extends BaseActivity {
    private TextView tvActionbarOption;
    private FavoritesListFragment favoritesListFragment;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_favorites_list_activity);
        initSearchBar();
        initFragment();
    }

    private void initSearchBar() {
        findViewById(R.id.lly_actionbar_search).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(FavoritesListActivity.this, FavoritesSearchCenterActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView back = view.findViewById(R.id.ibtn_back);
        TextView title = view.findViewById(R.id.tv_title);
        title.setText(R.string.favorites_title);
        back.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finishAfterTransition();
            }
        });
    }

    private void initFragment() {
        favoritesListFragment = (FavoritesListFragment) getSupportFragmentManager().findFragmentByTag("favoritesListFragment");
        // A fragment found by tag was restored after recreation, keeps its own arguments and must
        // not be added again.
        boolean restored = favoritesListFragment != null;
        if (!restored) {
            // Missing extras default to false for single forward, null for the target id and 0 for
            // the conversation type.
            favoritesListFragment = FavoritesListFragment.newInstance(getIntent().getBooleanExtra("support_single_forward", false),
                    getIntent().getStringExtra("conversation_target_id"), getIntent().getIntExtra("conversation_type", 0));
        }

        // The listener is set on both new and restored instances, because this call comes after
        // the restore check. Its body is empty, so more-state changes are ignored.
        favoritesListFragment.setMoreStateListener(new FavoritesListFragment.MoreStateListener() {
            @Override
            public void getMoreState(boolean isMore) {
            }
        });
        if (!restored) {
            // The fragment is added only when it is new, so recreation does not stack a duplicate
            // under the same tag.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.favorites_list_container, favoritesListFragment, "favoritesListFragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onOptionClick() {
        if (favoritesListFragment != null) {
            // The options button resets the fragment's more-action state. It does not open a menu
            // here.
            favoritesListFragment.resetMoreActionState();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity finishes only when the fragment reports it did not handle back. The method
        // returns false for every key code, including back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (favoritesListFragment != null && !favoritesListFragment.onBackPressed()) {
                finishAfterTransition();
            }
        }

        return false;
    }
}
