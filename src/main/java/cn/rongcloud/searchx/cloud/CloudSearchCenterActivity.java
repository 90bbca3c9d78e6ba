/*
 * Hosts the cloud search center fragment behind a search bar and routes keyboard, search and back
 * actions to it. The fragment is found by tag or created and added, and the activity sets itself
 * as its module-select and history-click listener. Soft-key search resets and then searches, and
 * the clear button resets. The back key, slide-back and the close button each ask the fragment
 * first and finish only when it does not consume the back press.
 */
package cn.rongcloud.searchx.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.contact.R;
import cn.rongcloud.search.SearchBarListener;
import cn.rongcloud.search.SearchBarView;
import cn.rongcloud.searchx.SearchHistoryFragment;
import cn.rongcloud.searchx.SearchSupportActivity;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;

public class CloudSearchCenterActivity extends BaseNoActionbarActivity implements NoDoubleClickListener, SearchSupportActivity, OnCloudSearchModuleSelectListener, SearchHistoryFragment.OnSearchHistoryClickListener {
    protected IconBackgroundView backImageView;
    protected SearchBarView searchBarView;
    CloudSearchCenterFragment fragment;

    private SearchBarListener searchBarListener;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_contact_searchx_activity_search_manager);
        initStatusBarStyle(findViewById(R.id.lly_actionbar));
        /**
         * 返回键
         */
        backImageView = findViewById(R.id.ibtn_close_action);
        backImageView.setOnClickListener(this);
        /**
         * 搜索框
         */
        searchBarView = findViewById(R.id.search_bar);
        searchBarView.setVisibility(View.VISIBLE);
        // Only attached to the search bar in updateActionBar, so search bar events reach the
        // fragment after the bar has been shown through that method.
        searchBarListener = new SearchBarListener() {
            @Override
            public void onSoftSearchKeyClick(String keyword) {
                // Reset comes first, so the previous results are cleared before the new keyword is
                // searched.
                fragment.resetSearch();
                fragment.search(keyword);
                closeKeyBoard();
            }

            @Override
            public void onSearchStart(String charSequence) {
            }

            @Override
            public void onClearButtonClick() {
                fragment.resetSearch();
            }
        };
        // Looking the fragment up by tag reuses it after the activity is recreated. Listeners are
        // set in both cases so they point at this activity instance, and the fragment is added
        // only when it is new.
        fragment = (CloudSearchCenterFragment) getSupportFragmentManager().findFragmentByTag("searchManagerFragment");
        boolean isNewFragment = fragment == null;
        if (isNewFragment) {
            fragment = new CloudSearchCenterFragment();
        }
        fragment.setSearchModuleSelectListener(this);
        fragment.setSearchHistoryClickListener(this);
        if (isNewFragment) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "searchManagerFragment").commitAllowingStateLoss();
        }
        showKeyBoard();
    }

    @Override
    protected void onDestroy() {
        // Clearing the listeners stops a fragment that outlives this activity from calling back
        // into it.
        if (fragment != null) {
            fragment.setSearchHistoryClickListener(null);
            fragment.setSearchModuleSelectListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!fragment.onBackPressed()) {
            finish();
        }
    }

    @Override
    protected boolean onActivitySlideBack() {
        // Always returns true, so the slide gesture counts as handled whether or not the activity
        // finishes; the slide-out animation plays only on finish.
        if (!fragment.onBackPressed()) {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        }
        return true;
    }

    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == R.id.ibtn_close_action) {
            if (!fragment.onBackPressed()) {
                finish();
            }
        }
    }

    @Override
    public void updateActionBar(boolean show, String title, String hint, String placeholder, boolean showKeyboard) {
        // Hiding the bar also closes the keyboard and skips all text, hint and listener setup.
        if (show == false) {
            searchBarView.setVisibility(View.GONE);
            closeKeyBoard();
            return;
        }
        searchBarView.setVisibility(View.VISIBLE);
        // A null title becomes empty, so setSelection(title.length()) below always has a valid
        // index; for "abc" the cursor lands at 3, after the text.
        if (title == null) {
            title = "";
        }
        if (!TextUtils.isEmpty(title)) {
            searchBarView.getEditText().setText(title);
        } else {
            searchBarView.getEditText().getText().clear();
        }
        if (hint == null) {
            hint = "";
        }
        searchBarView.getEditText().setHint(hint);
        searchBarView.getEditText().setSelection(title.length());
        searchBarView.getEditText().setFocusable(true);
        searchBarView.getEditText().requestFocus();
        searchBarView.getEditText().setFocusableInTouchMode(true);
        // The listener is attached only on this visible path.
        searchBarView.setSearchBarListener(searchBarListener);

        if (showKeyboard) {
            showKeyBoard();
        } else {
            closeKeyBoard();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeKeyBoard();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void showKeyBoard() {
        searchBarView.getEditText().requestFocus();
        // The keyboard is opened 300 ms after focus is requested, giving the edit text time to
        // become focused before the keyboard is asked for.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyBoard(CloudSearchCenterActivity.this, searchBarView.getEditText());
            }
        }, 300);
    }

    private void closeKeyBoard() {
        // Focus is cleared along with hiding the keyboard, so it does not reopen when the window
        // regains focus.
        searchBarView.getEditText().clearFocus();
        Utils.closeKeyBoard(CloudSearchCenterActivity.this, getWindow().getDecorView());
    }


    @Override
    public void onSearchModuleSelected(View view, CloudSearchableModule module) {
        showKeyBoard();
    }

    @Override
    public void onClickSearchHistory(String keyword) {
        closeKeyBoard();
    }
}
