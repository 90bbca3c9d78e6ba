/*
 * Hosts the favorites search screen, with a search bar above FavoritesSearchCenterFragment, which
 * runs the searches. The bar's listener sends a submitted query to the fragment and remembers it
 * in keyword, and clearing the bar resets the fragment. updateActionBar lets the fragment rewrite
 * the bar's text and hint without reaching that listener. onCreate raises the keyboard after a
 * delay, and onPause and dispatchTouchEvent hide it.
 */
package cn.rongcloud.rce.kit.ui.favorites.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.ui.favorites.fragment.FavoritesBaseSearchCenterFragment;
import cn.rongcloud.rce.kit.ui.favorites.fragment.FavoritesSearchCenterFragment;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.search.SearchBarListener;
import cn.rongcloud.search.SearchBarView;
import cn.rongcloud.searchx.SearchSupportActivity;

import io.rong.imkit.RongConfigurationManager;

public class FavoritesSearchCenterActivity extends BaseNoActionbarActivity implements View.OnClickListener, SearchSupportActivity {

    protected ImageView backImageView;
    protected SearchBarView searchBarView;
    /**
     * The last submitted query; updateActionBar puts it back when it is given no text.
     */
    private String keyword = "";
    private View container;


    private SearchBarListener searchBarListener;
    FavoritesBaseSearchCenterFragment fragment;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the one from RongConfigurationManager before the activity uses
        // it.
        super.attachBaseContext(RongConfigurationManager.getInstance().getConfigurationContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_favorites_search);

        backImageView = (ImageView) findViewById(R.id.iv_back);
        backImageView.setOnClickListener(this);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar);
        searchBarView.setVisibility(View.VISIBLE);
        container = findViewById(R.id.container);
        searchBarListener = new SearchBarListener() {
            @Override
            public void onSoftSearchKeyClick(String inputStr) {
                // Runs the search in the fragment, hides the keyboard and records the query for
                // updateActionBar.
                fragment.search(inputStr);
                Utils.closeKeyBoard(FavoritesSearchCenterActivity.this, searchBarView);
                keyword = inputStr;
            }

            @Override
            public void onClearButtonClick() {
                fragment.resetSearch();
            }

            @Override
            public void onSearchStart(String inputStr) {

            }
        };
        searchBarView.setSearchBarListener(searchBarListener);
        fragment = new FavoritesSearchCenterFragment();
        // The fragment goes into the container under a fixed tag. commitAllowingStateLoss does not
        // throw if the state has already been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "favoritesSearchManagerFragment").commitAllowingStateLoss();
        // Raising the keyboard is put off by 500 ms, so it happens after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showKeyBoard();
            }
        }, 500);

    }

    private void showKeyBoard() {
        searchBarView.getEditText().requestFocus();
        Utils.showKeyBoard(this, searchBarView.getEditText());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground.
        Utils.closeKeyBoard(this, getWindow().getDecorView());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void onBackClick() {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackClick();

        }
    }

    /**
     * 搜索页面由于searchview搜索栏里的文字不会受到actionbar里面的设置影响，所以这里需要传搜索的text和hint进行设置
     *
     * @param visible    当前页面是否展示searchbar
     * @param newText    searchbar里的文字
     * @param newHint    searchbar里的hit文字
     */
    @Override
    public void updateActionBar(boolean visible, String newText, String newHint, String searchText) {
        searchBarView.setVisibility(View.VISIBLE);
        if (null == newText) {
            newText = keyword;
        }
        // The listener is detached while the text is set and reattached at the end, so the change
        // made in code does not reach it. A null newText becomes keyword, a null hint becomes
        // empty, and the cursor is placed after the last character.
        searchBarView.setSearchBarListener(null);
        searchBarView.getEditText().setText(newText);

        if (null == newHint) {
            newHint = "";
        }
        searchBarView.getEditText().setHint(newHint);
        searchBarView.getEditText().setSelection(newText.length());
        searchBarView.getEditText().setFocusable(true);
        searchBarView.getEditText().requestFocus();
        searchBarView.getEditText().setFocusableInTouchMode(true);
        searchBarView.setSearchBarListener(searchBarListener);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Moves the container's bounds into window coordinates and compares them with the touch
        // point. A touch over the results takes focus from the search field and hides the
        // keyboard, and in every case the event is still dispatched as usual.
        Rect rect = new Rect();
        MotionEvent mv = ev;
        container.getDrawingRect(rect);
        int[] location = new int[2];
        container.getLocationInWindow(location);
        rect.offsetTo(location[0], location[1]);

        int x = (int) mv.getX();
        int y = (int) mv.getY();
        if (rect.contains(x, y)) {
            searchBarView.getEditText().setFocusable(false);
            searchBarView.getEditText().setFocusableInTouchMode(true);
            Utils.closeKeyBoard(this, getWindow().getDecorView());
        }
        return super.dispatchTouchEvent(ev);
    }
}
