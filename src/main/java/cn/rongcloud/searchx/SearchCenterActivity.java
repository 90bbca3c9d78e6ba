/*
 * Runs a search screen made of a search bar and a BaseSearchCenterFragment that it either finds by
 * tag or creates as a SearchCenterFragment. Pressing the soft keyboard's search key resets the
 * fragment and passes it the keyword. The fragment drives the bar back through updateActionBar,
 * which sets the title, text, hint and keyboard state. Every back path asks fragment.onBackPressed
 * first and finishes only when that returns false. onDestroy detaches the listeners and cancels
 * the shared SearchManager search.
 */
package cn.rongcloud.searchx;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.contact.R;
import cn.rongcloud.search.SearchBarListener;
import cn.rongcloud.search.SearchBarView;
import cn.rongcloud.searchx.common.OnSearchModuleSelectListener;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;

public class SearchCenterActivity extends BaseNoActionbarActivity implements NoDoubleClickListener, SearchSupportActivity, OnSearchModuleSelectListener, SearchHistoryFragment.OnSearchHistoryClickListener {
    protected IconBackgroundView backImageView;
    private SearchBarListener searchBarListener;
    protected SearchBarView searchBarView;
    protected TextView titleTextView;
    /**
     * Set in createApp before any callback can fire; the back handlers and search bar callbacks
     * dereference it without a null check.
     */
    BaseSearchCenterFragment fragment;
    private View container;
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_contact_searchx_activity_search_manager);
        initStatusBarStyle(findViewById(R.id.lly_actionbar));
        backImageView = (IconBackgroundView) findViewById(R.id.ibtn_close_action);
        backImageView.setOnClickListener(this);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar);
        searchBarView.setVisibility(View.VISIBLE);

        titleTextView = (TextView) findViewById(R.id.search_sub_title);
        container = findViewById(R.id.container);

        searchBarListener = new SearchBarListener() {
            // Does nothing, so within this listener a search starts only from the soft search key.
            @Override
            public void onSearchStart(String keyword) {
            }

            @Override
            public void onSoftSearchKeyClick(String keyword) {
                // resetSearch runs before search, so each press of the search key starts from the
                // fragment's reset state.
                fragment.resetSearch();
                fragment.search(keyword);
                closeKeyBoard();
            }

            @Override
            public void onClearButtonClick() {
                fragment.resetSearch();
                showKeyBoard();
            }
        };
        // Looking up by tag reuses a fragment the FragmentManager restored after recreation;
        // adding a new one each time would stack a second fragment in the container.
        fragment = (BaseSearchCenterFragment) getSupportFragmentManager().findFragmentByTag("searchManagerFragment");
        boolean isNewFragment = fragment == null;
        if (isNewFragment) {
            fragment = new SearchCenterFragment();
        }
        // Listeners are set on both new and restored instances, because a fragment rebuilt by the
        // framework starts with these fields unset.
        fragment.setSearchModuleSelectListener(this);
        fragment.setSearchHistoryClickListener(this);
        if (isNewFragment) {
            // commitAllowingStateLoss lets the add go through even after state was saved, at the
            // cost of losing this transaction if that state is later restored.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "searchManagerFragment").commitAllowingStateLoss();
        }
        showKeyBoard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragment != null) {
            fragment.setSearchModuleSelectListener(null);
            fragment.setSearchHistoryClickListener(null);
        }
        // SearchManager is a process-wide singleton that outlives this activity, so its modules
        // are told to stop here.
        SearchManager.getInstance().cancelSearch();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance, for example to step back out of a sub-view; false
        // means it had nothing to undo.
        if (!fragment.onBackPressed()) {
            finish();
        }
    }

    @Override
    protected boolean onActivitySlideBack() {
        if (!fragment.onBackPressed()) {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        }
        // Returns true whether the fragment took the back step or the activity finished.
        return true;
    }


    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.ibtn_close_action) {
            // The subtitle is hidden before the fragment handles the back step.
            if (titleTextView.getVisibility() == View.VISIBLE) {
                titleTextView.setVisibility(View.GONE);
            }
            if (!fragment.onBackPressed()) {
                finish();
            }
        }
    }

    @Override
    public void updateActionBar(boolean showSearchEditText, String keyWord, String searchHint, String title, boolean showKeyBoard) {
        // Called by the fragment through SearchSupportActivity; a null or empty title hides the
        // subtitle.
        Log.d(TAG, "search: setDefaultSearchModule updateActionBar: showSearchEditText:" + showSearchEditText + " showKeyboard:" + showKeyBoard);
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
        if (showSearchEditText) {
            searchBarView.setVisibility(View.VISIBLE);
            // Null is turned into "" so the later setSelection(keyWord.length()) cannot throw;
            // with "abc" the cursor lands at index 3, after the text.
            if (keyWord == null) {
                keyWord = "";
            }
            if (!TextUtils.isEmpty(keyWord)) {
                searchBarView.getEditText().setText(keyWord);

            } else {
                searchBarView.getEditText().getText().clear();
            }
            if (searchHint == null) {
                // Only null falls back to the default hint string; an empty hint is applied as
                // given.
                searchHint = getString(R.string.rce_enter_keyword);
            }
            searchBarView.getEditText().setHint(searchHint);
            searchBarView.getEditText().setSelection(keyWord.length());
            // The listener is attached each time the bar is shown.
            searchBarView.setSearchBarListener(searchBarListener);
            if (showKeyBoard) {
                // The field is made focusable first, because requestFocus does nothing on a view
                // that cannot take focus.
                searchBarView.getEditText().setFocusable(true);
                searchBarView.getEditText().setFocusableInTouchMode(true);
                searchBarView.getEditText().requestFocus();
                Log.d(TAG, "setDefaultSearchModule updateActionBar显示: " + System.currentTimeMillis() + " keyWord:" + keyWord);
                showKeyBoard();
            } else {
                Log.d(TAG, "setDefaultSearchModule updateActionBar隐藏: " + System.currentTimeMillis());
                closeKeyBoard();
            }
            return;
        }
        // A hidden bar also drops the keyboard, since there is no field left to type into.
        searchBarView.setVisibility(View.GONE);
        closeKeyBoard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing on pause keeps the keyboard from staying up over whatever screen comes next.
        closeKeyBoard();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Focus is taken at once, but the keyboard request runs 300 ms later on a Handler bound to the
     * calling thread's looper.
     */
    private void showKeyBoard() {
        Log.d(TAG, "updateActionBar: showKeyBoard:" + (searchBarView != null));
        if (searchBarView != null) {
            searchBarView.getEditText().requestFocus();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyBoard(SearchCenterActivity.this, searchBarView.getEditText());
            }
        }, 300);
    }

    private void closeKeyBoard() {
        if (searchBarView != null) {
            searchBarView.getEditText().clearFocus();
        }
        // The keyboard is closed even when the bar was not found.
        Utils.closeKeyBoard(this, searchBarView.getEditText());
    }

    @Override
    public void onSearchModuleSelected(View selectedTabView, SearchableModule module) {
        // Picking a module tab brings the keyboard back for typing.
        showKeyBoard();
    }

    @Override
    public void onClickSearchHistory(String keyword) {
        // Only the keyboard is closed here; the keyword is not used by the activity.
        closeKeyBoard();
    }
}
