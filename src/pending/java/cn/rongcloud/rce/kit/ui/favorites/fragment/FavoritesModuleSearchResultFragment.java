/*
 * Shows the favorites of one search type in a list: the whole list is loaded first, and keyword
 * search results replace it once a search starts. The class is both the search listener that
 * receives module results and the data source that FavoritesSearchResultAdapter calls for view
 * holders, binding, view types and counts, so all these paths share the results list.
 * onSearchStart clears that list and bumps loadToken, so a slower initial load cannot append stale
 * items after a search begins. EventBus single-delete events remove items by uid between
 * registration in onCreate and unregistration in onDestroy.
 */
package cn.rongcloud.rce.kit.ui.favorites.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.FavoritesEvent;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;
import cn.rongcloud.rce.kit.ui.favorites.adapter.FavoritesSearchResultAdapter;
import cn.rongcloud.rce.kit.ui.favorites.module.FavoritesSimpleSearchModule;
import cn.rongcloud.rce.kit.ui.favorites.viewholder.BaseSearchViewHolder;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.model.FavoritesInfo;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchListener;
import cn.rongcloud.searchx.SearchResultSupportFragment;
import cn.rongcloud.searchx.SearchableModule;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 收藏搜索结果页面
 */
public class FavoritesModuleSearchResultFragment extends Fragment implements SearchResultSupportFragment, SearchListener, View.OnTouchListener {
    private static final String TAG = FavoritesModuleSearchResultFragment.class.getSimpleName();
    private SearchableModule searchableModule;
    private BackStackManager backStackManager;
    private RecyclerView recyclerView;
    /**
     * Replaced by a fresh list in every onCreateView, so anything gathered before the view exists
     * is dropped; getItemCount treats null as zero items.
     */
    private List<UIFavoritesInfo> results;//结果集
    private FavoritesSearchResultAdapter searchResultAdapter;
    private LinearLayout favoritesEmptyLayout;
    private String keyword;
    /**
     * Generation counter: loadData captures it after incrementing and onSearchStart increments it,
     * so only the newest initial load may write into results.
     */
    private int loadToken;


    /**
     * 设置一个对应的SearchModule，以尝试使用相应的viewHolder绑定数据
     */
    public void setSearchableModule(SearchableModule module) {
        RLog.i(TAG,"setSearchableModule");
        // Results are only reset when a different module is set; passing the same module again
        // keeps the current list.
        if (this.searchableModule != module) {
            if (results == null) {
                results = new ArrayList<>();
            } else {
                results.clear();
            }
        }
        this.searchableModule = module;
    }

    public SearchableModule getSearchableModule() {
        return searchableModule;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onEventMainThread to receive delete events; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RLog.i(TAG,"onCreateView");
        View view = inflater.inflate(R.layout.rce_favorites_search_result_fragment, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        favoritesEmptyLayout = view.findViewById(R.id.favorites_empty_view);
        results = new ArrayList<>();
        searchResultAdapter = new FavoritesSearchResultAdapter(this);
        recyclerView.setAdapter(searchResultAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        /**
         * 监听，防止穿透
         */
        view.setOnTouchListener(this);
        // loadData casts searchableModule to FavoritesSimpleSearchModule, so setSearchableModule
        // must have been called with one before the view is created.
        loadData();
        return view;
    }

    private void loadData(){
        // Example: this load captures token 1; if onSearchStart runs before the callback,
        // loadToken becomes 2 and the callback returns without adding items.
        final int token = ++loadToken;
        FavoritesTask.getInstance().getFavoriteListByType(((FavoritesSimpleSearchModule)searchableModule).getSearchType(), new SimpleResultCallback<List<FavoritesInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavoritesInfo> item) {
                if (token != loadToken) {
                    return;
                }
                for(int i = 0;i<item.size();i++){
                    results.add(UIFavoritesInfo.obtain(item.get(i)));
                }
                // Visibility is decided by whether results is empty; the keyword passed does not
                // affect it.
                updateEmptyView(keyword);
                if(results != null){
                    searchResultAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void onEventMainThread(FavoritesEvent.FavoritesSingleDeleteEvent event){
        // With an empty list nothing is removed and the adapter is not notified.
        if(results != null && results.size() > 0){
            Iterator iterator = results.iterator();
            while(iterator.hasNext()){
                UIFavoritesInfo item = (UIFavoritesInfo) iterator.next();
                // Every item with the deleted uid is removed, not just the first one, because
                // iteration continues after a match.
                if(event.getUid().equals(item.getFavoritesInfo().getUid())){
                    iterator.remove();
                }
            }
            searchResultAdapter.notifyDataSetChanged();
            updateEmptyView("");
        }
    }

    @Override
    public void onModuleSearchComplete(SearchableModule searchableModule, String keyword, List<?> results) {
        RLog.i(TAG,"onModuleSearchComplete");
        // Results that arrive after the fragment is detached are ignored, since its views and
        // adapter may no longer be usable.
        if (!isAdded()) {
            return;
        }
        // Appends without clearing; clearing old entries relies on onSearchStart having run. Each
        // item is flagged to highlight the matched keyword.
        for(int i = 0;i<results.size();i++){
            UIFavoritesInfo uiFavoritesInfo = UIFavoritesInfo.obtain((FavoritesInfo) results.get(i));
            uiFavoritesInfo.setKeyWordBrightDisplay(true);
            uiFavoritesInfo.setKeyWord(keyword);
            this.results.add(uiFavoritesInfo);
        }
        updateEmptyView(keyword);
        if (this.results != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View creation is delegated to the module, with null as its third argument.
        return searchableModule.onCreateViewHolder(parent, viewType, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseSearchViewHolder baseSearchViewHolder = (BaseSearchViewHolder) holder;
        // The module binds the UIFavoritesInfo wrapper, not the raw FavoritesInfo.
        searchableModule.onBindViewHolder(holder, results.get(position), false);
        Object item = results.get(position);
        // A new listener is set on every bind; the click goes to the module together with the
        // activity and the backStackManager given by setBackStackManager.
        baseSearchViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchableModule.onItemClick(getActivity(), backStackManager, item);
            }
        });
    }

    public void setBackStackManager(BackStackManager backStackManager) {
        RLog.i(TAG,"setBackStackManager");
        this.backStackManager = backStackManager;
    }

    @Override
    public int getItemViewType(int position) {
        // The module decides the view type from the item, with 0 as its second argument.
        return searchableModule.getItemViewType(results.get(position), 0);
    }

    @Override
    public int getItemCount() {
        return results == null ? 0 : results.size();
    }

    @Override
    public void setKeyword(String keyword) {
        RLog.i(TAG,"setKeyword");
        this.keyword = keyword;
    }

    @Override
    public String getKeyword() {
        RLog.i(TAG,"getKeyword");
        return keyword;
    }

    @Override
    public void onSearchStart(String text) {
        RLog.i(TAG,"onSearchStart");
        // Bumping the token first makes any initial load still in flight discard its callback.
        loadToken++;
        results.clear();
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResetSearch() {
        RLog.i(TAG,"onResetSearch");
        // Unlike onSearchStart this leaves loadToken alone, so an initial load still pending can
        // fill the list after a reset.
        results.clear();
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAllModulesSearchComplete(String keyword) {
        RLog.i(TAG,"onAllModulesSearchComplete");
        if (!isAdded()) {
            return;
        }
    }

    private void updateEmptyView(String keyword) {
        RLog.i(TAG,"updateEmptyView");
        if (results.isEmpty()) {
            favoritesEmptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            favoritesEmptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStartSubSearch(SearchableModule parent, SearchableModule subModule, String keyword) {
        RLog.i(TAG,"onStartSubSearch");
    }

    @Override
    public void onModuleSearchResultUpdate(SearchableModule module) {
        RLog.i(TAG,"onModuleSearchResultUpdate");
        if (!isAdded()) {
            return;
        }
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onModuleSearchResultRemoved(SearchableModule module, Object item) {
        RLog.i(TAG,"onModuleSearchResultRemoved");
        if (!isAdded()) {
            return;
        }
    }

    @Override
    public void onSearchComplete(String keyword) {
        RLog.i(TAG,"onSearchComplete");
        if (!isAdded()) {
            return;
        }
        // Shows the empty layout when the finished search produced no items.
        updateEmptyView(keyword);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        RLog.i(TAG,"setUserVisibleHint");
        super.setUserVisibleHint(isVisibleToUser);
        // Redraws the list when the fragment becomes visible to the user.
        if (isVisibleToUser) {
            searchResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        RLog.i(TAG,"onDestroy");
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Consumes every touch on the root view.
        return true;
    }
}
