/*
 * Hosts a search screen for one module that the subclass supplies through
 * onResolveSearchableModule. createApp builds the search bar and hint and adds a
 * ModuleSearchResultFragment to the container, and it must run before any search bar callback,
 * since those use the fragment and searchManager. A soft-keyboard search shows the result
 * fragment, tells it the search started, asks SearchManager to search that one module and closes
 * the keyboard; clearing hides the results and reopens the keyboard. resumeApp registers the
 * module and the fragment as a search listener, onPause removes the listener and onDestroy shuts
 * the search down.
 */
package cn.rongcloud.searchx;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.contact.R;
import cn.rongcloud.search.SearchBarListener;
import cn.rongcloud.search.SearchBarView;
import cn.rongcloud.search.newSearch.ConversationMessageSearchModule;
import cn.rongcloud.searchx.modules.ConversationSearchModule;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;

public abstract class BaseSearchActivity extends BaseNoActionbarActivity implements NoDoubleClickListener {

    protected IconBackgroundView backImageView;
    protected TextView titleTextView;
    protected SearchBarView searchBarView;

    private SearchManager searchManager;
    private ModuleSearchResultFragment fragment;
    private SearchableModule searchableModule;

    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_contact_searchx_activity_module_search);
        initStatusBarStyle(findViewById(R.id.lly_search_actionbar));
        // 顶部actionBar
        backImageView = findViewById(R.id.iv_back);
        // In createApp only the back icon is given this class as its click listener.
        backImageView.setOnClickListener(this);
        // 搜索bar
        searchBarView = findViewById(R.id.search_bar);
        searchBarView.setVisibility(View.VISIBLE);
        titleTextView = findViewById(R.id.search_title);
        titleTextView.setText(R.string.rce_search);
        // 设置搜索功能
        SearchBarListener searchBarListener = new SearchBarListener() {
            @Override
            public void onSoftSearchKeyClick(String keyword) {
                // 刷新列表显示
                getSupportFragmentManager().beginTransaction()
                        .show(fragment)
                        .commitAllowingStateLoss();
                fragment.onSearchStart(keyword);
                searchManager.searchByModule(searchableModule, keyword);
                closeKeyBoard();
            }

            @Override
            public void onSearchStart(String keyword) {
                // do nothing
            }

            @Override
            public void onClearButtonClick() {
                // 清空时隐藏搜索结果
                getSupportFragmentManager().beginTransaction()
                        .hide(fragment)
                        .commitAllowingStateLoss();
                showKeyBoard();
            }

        };
        // 配置搜索源相关配置
        searchManager = SearchManager.getInstance();
        searchBarView.setSearchBarListener(searchBarListener);
        // resolve searchModule
        searchableModule = onResolveSearchableModule();
        // The subclass's module is resolved once here and kept in searchableModule; its hint is
        // read with the application context.
        searchBarView.getEditText().setHint(searchableModule.getHint(BaseApplication.getContext()));
        fragment = new ModuleSearchResultFragment();
        fragment.setSearchableModule(searchableModule);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, "moduleSearchResultFragment")
                .commitAllowingStateLoss();
        showKeyBoard();
    }

    private void showKeyBoard() {
        searchBarView.getEditText().requestFocus();
        // 为了保证 requestFocus 后 会有高亮的提示出现，此处做异步弹出
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 打开键盘
                Utils.showKeyBoard(BaseSearchActivity.this, searchBarView.getEditText());
            }
        }, 300);
    }

    private void closeKeyBoard() {
        searchBarView.getEditText().clearFocus();
        // 关闭键盘
        Utils.closeKeyBoard(this, getWindow().getDecorView());
    }

    /**
     * True for either conversation module type; false for null or any other module.
     */
    private boolean hasConversationModule(SearchableModule searchableModule) {
        return searchableModule != null && (searchableModule instanceof ConversationSearchModule ||
                searchableModule instanceof ConversationMessageSearchModule);
    }

    public abstract SearchableModule onResolveSearchableModule();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        // contains is tested against a fresh result of onResolveSearchableModule, so whether setup
        // reruns depends on how SearchableModule compares for equality. When the module is already
        // registered, neither setup nor addSearchListener runs on this resume.
        if (searchManager != null && !searchManager.getSearchableModules().contains(onResolveSearchableModule())) {
            // Registers the module stored in createApp, not the fresh result just tested.
            searchManager.setupSearch(getApplicationContext(), searchableModule);
            searchManager.addSearchListener(fragment);
        }
    }

    @Override
    protected void onPause() {
        // 收起键盘
        Utils.closeKeyBoard(this, getWindow().getDecorView());
        // The fragment stops getting search results while paused.
        if (searchManager != null && fragment != null) {
            searchManager.removeSearchListener(fragment);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchManager != null) {
            searchManager.shutdownSearch();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onNoDoubleClick(View v) {
        // The cloud search id goes to onCloudSearchEnter, which does nothing unless a subclass
        // overrides it.
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.tv_cloud_search) {
            onCloudSearchEnter();
        }
    }

    protected void onCloudSearchEnter() {

    }
}
