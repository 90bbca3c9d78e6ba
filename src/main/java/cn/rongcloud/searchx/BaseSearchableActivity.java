/*
 * Base activity for screens that show a content fragment and can lay a search fragment over it in
 * the same container. createApp inflates the layout, wires the action-bar clicks, adds the content
 * fragment, and after recreation finds any search fragment again by its "searchFragment" tag.
 * Tapping the search entry adds a search fragment onto the back stack, and each back-stack change
 * switches the action bar between title mode and search-bar mode. The searchFragment field is
 * shared by back handling, the restore path and the search-bar listener, so it must be set before
 * initSearchFragmentListener runs. Subclasses supply both fragments.
 */
package cn.rongcloud.searchx;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.contact.R;
import cn.rongcloud.search.SearchBarListener;
import cn.rongcloud.search.SearchBarView;
import cn.rongcloud.searchx.common.OnBackPressedListener;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.utils.ResUtils;
import com.xuexiang.xui.widget.slideback.SlideBack;
import com.xuexiang.xui.widget.slideback.callback.SlideBackCallBack;

import java.util.List;

/**
 * 搜索的Activity基类
 */
public abstract class BaseSearchableActivity extends BaseNoActionbarActivity implements NoDoubleClickListener, FragmentManager.OnBackStackChangedListener, SearchSupportActivity {

    public static final String TAG = BaseSearchableActivity.class.getSimpleName();
    /**
     * Only the content-fragment transactions use this id; addSearchFragment always adds to
     * R.id.container.
     */
    protected int containerViewId = R.id.container;
    protected View llyActionbarSearch;
    protected TextView titleTextView;
    protected SearchBarView searchBarView;
    protected FragmentManager fragmentManager;
    protected TextView searchRightText;
    /**
     * Null until a search fragment is added or restored, and while null onBackClick simply
     * finishes.
     */
    private Fragment searchFragment;

    private TextView confirmButton;

    private SearchBarListener searchBarListener;

    private String searchHint;

    private View container;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(onResolveContentLayout());

        // Status-bar styling applies only when the layout from onResolveContentLayout has an
        // actionbar_parent view.
        if (findViewById(R.id.actionbar_parent) != null) {
            initStatusBarStyle(findViewById(R.id.actionbar_parent));
        }

        registerSlideBack();
        // These lookups are not null-checked, so any layout from onResolveContentLayout must
        // contain these views; only confirmButton may be missing, because showOrHideConfirmButton
        // checks it.
        View backButton = findViewById(R.id.iv_back);
        searchRightText = findViewById(R.id.searchRightText);
        backButton.setOnClickListener(this);
        titleTextView = findViewById(R.id.search_title);
        searchBarView = findViewById(R.id.search_bar);
        llyActionbarSearch = findViewById(R.id.lly_actionbar_search);
        confirmButton = (TextView) findViewById(R.id.confirmButton);
        searchRightText.setOnClickListener(this);
        llyActionbarSearch.setOnClickListener(this);

        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        // The first launch adds the content fragment. After recreation, replace swaps out the
        // restored one in the container instead of stacking a second copy, unless a search
        // fragment was restored, which replace would remove as well.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(containerViewId, onResolveContentFragment()).commitAllowingStateLoss();
        } else if (fragmentManager.findFragmentByTag("searchFragment") == null) {
            fragmentManager.beginTransaction().replace(containerViewId, onResolveContentFragment()).commitAllowingStateLoss();
        }
        container = findViewById(R.id.container);
        // The restored search fragment is attached to this new activity's SearchBarView, so its
        // hint is read again and a new listener is installed.
        searchFragment = fragmentManager.findFragmentByTag("searchFragment");
        if (searchFragment != null) {
            SearchSupportFragment fragment = (SearchSupportFragment)searchFragment;
            searchHint = fragment.searchHint();
            initSearchFragmentListener();
        }
        Log.d(TAG, "群成员createApp:选择联系人 ");
        // Starts in title mode; searchHint is still null here unless a search fragment was
        // restored.
        updateActionBar(false, null, searchHint, getString(R.string.rce_select_contact), false);
    }

    public void showOrHideConfirmButton(int visibility) {
        if (confirmButton != null) {
            confirmButton.setVisibility(visibility);
        }
    }

    private void registerSlideBack() {
        // Edge mode 1 is used for right-to-left layouts and 0 otherwise; a completed swipe
        // finishes the activity unless it is already finishing.
        SlideBack.with(this).haveScroll(true)
                .edgeMode(ResUtils.isRtl() ? 1 : 0)
                .callBack(new SlideBackCallBack() {
                    @Override
                    public void onSlideBack() {
                        if (isFinishing()) {
                            return;
                        }
                        finish();
                    }
                }).register();
    }

    @Override
    protected void unregisterSlideBack() {
        SlideBack.unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters and pauses Glide requests only when the activity is finishing; onDestroy
        // unregisters again in every case.
        if (isFinishing()) {
            unregisterSlideBack();
            Glide.with(this).pauseRequests();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterSlideBack();
        super.onDestroy();
    }
    protected int onResolveContentLayout() {
        return R.layout.rce_searchx_searchable_activity;
    }

    protected abstract Fragment onResolveContentFragment();

    /**
     * The intersection type makes the result both a Fragment that can be added and a
     * SearchSupportFragment offering search, resetSearch and searchHint.
     */
    protected abstract <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment();

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.lly_actionbar_search) {
            addSearchFragment();
        } else if (v.getId() == R.id.iv_back) {
            onBackClick();
        } else if (v.getId() == R.id.searchRightText) {
            onRightTextClick();
        }
    }

    /**
     * Finishes when there is no search fragment or it is hidden. A BaseSearchCenterFragment may
     * then consume the click. Otherwise it pops when more than one fragment is attached, for
     * example content plus search makes two, which returns to the content; with a single fragment
     * it finishes.
     */
    public void onBackClick() {
        if (searchFragment == null) {
            finish();
            return;
        }
        if (!searchFragment.isVisible()) {
            finish();
            return;
        }
        if (searchFragment instanceof BaseSearchCenterFragment) {
            if(searchFragment instanceof BaseSearchCenterFragment){
                boolean isOnBackClick = ((BaseSearchCenterFragment) searchFragment).onBackClick();
                if(isOnBackClick){
                    return;
                }
            }
        }
        if (fragmentManager.getFragments().size() > 1) {
            fragmentManager.popBackStackImmediate();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the fragment now in the container is asked, which is the latest one added, and
        // returning true suppresses the default back handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        boolean callDefault = true;
        if (fragment instanceof OnBackPressedListener) {
            callDefault = !((OnBackPressedListener) fragment).onBackPressed();
        }
        if (callDefault) {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        // Once the search fragment is popped, no attached fragment implements
        // SearchSupportFragment, so the title mode returns.
        if (isSearching()) {
            updateActionBar(true, null, searchHint, getString(R.string.rce_search), true);
        } else {
            updateActionBar(false, null, searchHint, getString(R.string.rce_select_contact), false);
        }
    }

    @Override
    public void updateActionBar(boolean searching, String text, String searchHint, String longTitle, boolean showKeyBoard) {
        // An empty longTitle keeps the current title.
        if (!TextUtils.isEmpty(longTitle)) {
            titleTextView.setText(longTitle);
        }
        if (!searching) {
            searchBarView.setVisibility(View.GONE);
            llyActionbarSearch.setVisibility(View.VISIBLE);
            llyActionbarSearch.setEnabled(true);
            closeKeyBoard();
        } else {
            searchBarView.setVisibility(View.VISIBLE);
            searchBarView.setBackgroundResource(R.drawable.qf_bg_search_input);
            llyActionbarSearch.setVisibility(View.GONE);
            llyActionbarSearch.setEnabled(false);
            // A null text is turned into an empty string so that setSelection below can read its
            // length; for example, "ab" puts the cursor at 2.
            if (text == null) {
                text = "";
            }

            if (!TextUtils.isEmpty(text)){
                searchBarView.getEditText().setText(text);
            }else {
                searchBarView.getEditText().getText().clear();
            }
            searchBarView.getEditText().setSelection(text.length());
            if (searchHint == null) {
                searchHint = "";
            }
            searchBarView.getEditText().setHint(searchHint);
            searchBarView.getEditText().setFocusable(true);
            searchBarView.getEditText().requestFocus();
            searchBarView.getEditText().setFocusableInTouchMode(true);
            if (showKeyBoard) {
                showKeyBoard();
            } else {
                closeKeyBoard();
            }
        }
    }

    protected void addSearchFragment() {
        // A new search fragment is made on each tap and added over the content, not in place of
        // it, so the content fragment stays attached. The back-stack entry lets a pop remove it
        // and fires onBackStackChanged.
        searchFragment = onResolveSearchFragment();
        initSearchFragmentListener();
        fragmentManager.beginTransaction().add(R.id.container, searchFragment, "searchFragment").addToBackStack("searchFragment").commitAllowingStateLoss();
    }

    private void initSearchFragmentListener() {
        // Each callback casts the field at call time, so it acts on whatever fragment
        // searchFragment holds then. The search key resets, searches and then hides the keyboard;
        // the clear button resets and shows the keyboard again.
        searchBarListener = new SearchBarListener() {
            @Override
            public void onSearchStart(String currentText) {

            }

            @Override
            public void onSoftSearchKeyClick(String currentText) {
                ((SearchSupportFragment)searchFragment).resetSearch();
                ((SearchSupportFragment)searchFragment).search(currentText);
                closeKeyBoard();
            }

            @Override
            public void onClearButtonClick() {
                ((SearchSupportFragment)searchFragment).resetSearch();
                showKeyBoard();
            }
        };
        searchBarView.setSearchBarListener(searchBarListener);
    }


    private boolean isSearching() {
        // Checks the attached fragments by type, not by the tag, so any SearchSupportFragment
        // counts.
        List<Fragment> list = fragmentManager.getFragments();
        if (list != null) {
            for (Fragment fragment : list) {
                if (fragment instanceof SearchSupportFragment) {
                    return true;
                }
            }
        }
        return false;
    }

    public void onRightTextClick() {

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

    private void closeKeyBoard() {
        // Focus is cleared before hiding so the edit text does not keep the cursor.
        searchBarView.getEditText().clearFocus();
        Utils.closeKeyBoard(this, getWindow().getDecorView());
    }

    private void showKeyBoard() {
        searchBarView.getEditText().requestFocus();
        // The keyboard request runs 300 ms later on this thread's looper, after the visibility and
        // focus changes made just before it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyBoard(BaseSearchableActivity.this, searchBarView.getEditText());
            }
        }, 300);
    }

    public SearchBarView getSearchBarView() {
        return searchBarView;
    }

    public void setSearchBarViewContentHighLight() {
        // Null-checked because this may be called before createApp has looked up the view.
        if (searchBarView != null){
            searchBarView.setSearchBarViewContentHighLight();
        }
    }
}
