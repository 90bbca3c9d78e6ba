/*
 * Hosts the favorites search screen: a search bar above a container holding one search fragment,
 * which does the searching and shows the results. The search bar listener passes the keyboard's
 * search key to fragment.search and clears through fragment.resetSearch, opening or closing the
 * soft keyboard to match. Through updateActionBar, the fragment can reset the bar's text, hint and
 * focus. The close icon first asks the fragment to handle back, while the system back key always
 * finishes.
 */
package com.brivario.teams.favorites.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.search.SearchBarListener;
import cn.rongcloud.search.SearchBarView;
import cn.rongcloud.searchx.SearchSupportActivity;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.R;
import com.brivario.teams.favorites.fragment.FavoritesBaseSearchCenterFragment;
import com.brivario.teams.favorites.fragment.FavoritesSearchCenterFragment;

public class FavoritesSearchCenterActivity extends BaseNoActionbarActivity implements NoDoubleClickListener, SearchSupportActivity {

    protected IconBackgroundView backImageView;
    protected SearchBarView searchBarView;
    private View container;
    private SearchBarListener searchBarListener;
    /**
     * Assigned in createApp before the listener or the close icon can fire; both dereference it
     * without a null check.
     */
    FavoritesBaseSearchCenterFragment fragment;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_favorites_search);
        initStatusBarStyle(findViewById(R.id.lly_actionbar));
        backImageView = findViewById(R.id.ibtn_close_action);
        backImageView.setOnClickListener(this);

        searchBarView = findViewById(R.id.search_bar);
        searchBarView.setVisibility(View.VISIBLE);
        container = findViewById(R.id.container);
        searchBarListener = new SearchBarListener() {

            // Typing alone starts no search; only the keyboard's search key does.
            @Override
            public void onSearchStart(String content) {
            }

            @Override
            public void onSoftSearchKeyClick(String content) {
                fragment.search(content);
                closeKeyBoard();
            }

            @Override
            public void onClearButtonClick() {
                fragment.resetSearch();

                showKeyBoard();
            }

        };
        searchBarView.setSearchBarListener(searchBarListener);

        // Looking up the fragment by tag reuses one that the FragmentManager restored after
        // recreation, so the container never gets a second copy.
        fragment = (FavoritesBaseSearchCenterFragment) getSupportFragmentManager().findFragmentByTag("favoritesSearchManagerFragment");
        if (fragment == null) {
            fragment = new FavoritesSearchCenterFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "favoritesSearchManagerFragment").commitAllowingStateLoss();
        }
        showKeyBoard();

    }
    /**
     * Focus is requested at once, and the keyboard is shown 300 ms later through a Handler on the
     * calling thread's looper.
     */
    private void showKeyBoard(){
        searchBarView.getEditText().requestFocus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyBoard(FavoritesSearchCenterActivity.this,searchBarView.getEditText());
            }
        }, 300);
    }

    private void closeKeyBoard(){
        searchBarView.getEditText().clearFocus();
        Utils.closeKeyBoard(FavoritesSearchCenterActivity.this,getWindow().getDecorView());
    }

    @Override
    protected void onPause() {
        // Closing the keyboard on pause keeps it from staying up when the screen is left.
        super.onPause();
        closeKeyBoard();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void onBackClick() {
        // The fragment returns true when it handled back itself, for example by leaving an inner
        // state; otherwise the screen closes.
        if (!fragment.onBackClick()) {
            finish();
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.ibtn_close_action) {
            onBackClick();

        }
    }

    @Override
    public void updateActionBar(boolean showBack, String text, String searchHint, String searchType, boolean showKeyboard) {
        searchBarView.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(text)) {
            searchBarView.getEditText().setText(text);
            searchBarView.getEditText().setSelection(text.length());
        } else {
            searchBarView.getEditText().getText().clear();
        }
        searchHint = searchHint == null ? "" : searchHint;
        searchBarView.getEditText().setHint(searchHint);
        searchBarView.getEditText().setFocusable(true);
        searchBarView.getEditText().requestFocus();
        searchBarView.getEditText().setFocusableInTouchMode(true);

        searchBarView.setSearchBarListener(searchBarListener);
        if (showKeyboard) {
            showKeyBoard();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);
    }


}
