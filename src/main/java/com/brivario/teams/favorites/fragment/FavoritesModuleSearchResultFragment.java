/*
 * Lists the favorites of one searchable module in a RecyclerView. It first shows the unfiltered
 * list of that module's type, fetched from FavoritesTask, and then shows the keyword-highlighted
 * hits that the search framework delivers. The fragment is the data source for
 * FavoritesSearchResultAdapter: it keeps the `results` list and passes view-holder creation,
 * binding and view types on to the module. setSearchableModule must run before onCreateView,
 * because loadData casts the module to FavoritesSimpleSearchModule. The searchStarted flag makes
 * the first load drop its callback once a search has begun. EventBus single-delete events remove
 * matching items for as long as the fragment is registered, from onCreate to onDestroy.
 */
package com.brivario.teams.favorites.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchListener;
import cn.rongcloud.searchx.SearchResultSupportFragment;
import cn.rongcloud.searchx.SearchableModule;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesEvent;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.adapter.FavoritesSearchResultAdapter;
import com.brivario.teams.favorites.module.FavoritesSimpleSearchModule;
import com.brivario.teams.favorites.viewholder.BaseSearchViewHolder;

import io.rong.imkit.model.FavoritesInfo;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritesModuleSearchResultFragment extends Fragment implements SearchResultSupportFragment, SearchListener, View.OnTouchListener {

    private static final String TAG = FavoritesModuleSearchResultFragment.class.getSimpleName();
    private SearchableModule searchableModule;
    /**
     * Backs the adapter, so adapter positions are indexes into this list. It is replaced in
     * onCreateView and cleared on a module change, on search start and on reset.
     */
    private List<UIFavoritesInfo> results;
    private RecyclerView recyclerView;
    private LinearLayout favoritesEmptyLayout;
    private String keyword;
    private FavoritesSearchResultAdapter searchResultAdapter;
    private BackStackManager backStackManager;
    private FrameLayout searchFavoriteRootView;
    /**
     * True from onSearchStart until onResetSearch or the next onCreateView. The loadData callback
     * checks it so that unfiltered items never mix with search hits.
     */
    private boolean searchStarted;

    public FavoritesModuleSearchResultFragment() {

    }

    /**
     * Clears the results only when a different module instance is passed, so passing the same
     * module again keeps the current items.
     */
    public void setSearchableModule(SearchableModule searchableModule) {
        SLog.i("Teams-Log", TAG, "setSearchableModule");
        if (this.searchableModule != searchableModule) {
            if (results == null) {
                results = new ArrayList<>();
            } else {
                results.clear();
            }
        }
        this.searchableModule = searchableModule;
    }

    public SearchableModule getSearchableModule() {
        return searchableModule;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy. The delete handler touches the adapter only
        // when results already holds items.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SLog.i("Teams-Log", TAG, "onCreateView");
        View view = inflater.inflate(R.layout.rce_favorites_search_result_fragment, container, false);
        searchFavoriteRootView = view.findViewById(R.id.search_favorite_root_view);
        recyclerView = view.findViewById(R.id.recyclerView);
        favoritesEmptyLayout = view.findViewById(R.id.favorites_empty_view);
        // This new list replaces any list that setSearchableModule prepared, so every view
        // creation starts with no items.
        results = new ArrayList<>();
        // The adapter gets this fragment and calls back into its overridden onCreateViewHolder,
        // onBindViewHolder, getItemCount and getItemViewType.
        searchResultAdapter = new FavoritesSearchResultAdapter(this);
        recyclerView.setAdapter(searchResultAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Because onTouch returns true, touches on the root are consumed and do not reach the
        // views behind this fragment.
        view.setOnTouchListener(this);
        searchStarted = false;
        loadData();
        return view;
    }

    private void loadData() {
        // Asks for every favorite of the module's search type. The cast throws ClassCastException
        // for any other module type.
        FavoritesTask.getInstance().getFavoriteListByType(((FavoritesSimpleSearchModule) searchableModule).getSearchType(), new SimpleResultCallback<List<FavoritesInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavoritesInfo> favoritesInfos) {
                // Drops a load that finishes after a search has begun. Without this check, the
                // full list would be appended to the search hits.
                if (searchStarted) {
                    return;
                }
                for (int i = 0; i < favoritesInfos.size(); i++) {
                    // Appends the items without a keyword, so none of them are highlighted.
                    results.add(UIFavoritesInfo.obtain(favoritesInfos.get(i)));
                }
                updateEmptyView(keyword);
                if (results != null) {
                    searchResultAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)//该注解表示事件分发按照在主线程的方式分发
    public void onEventMainThread(FavoritesEvent.FavoritesSingleDeleteEvent event) {
        // Removes every item whose favorite uid equals the event's uid. iterator.remove lets the
        // loop delete while walking the list. An empty list skips the block, so the empty view is
        // not refreshed then.
        if (results != null && results.size() > 0) {
            Iterator<UIFavoritesInfo> iterator = results.iterator();
            while (iterator.hasNext()) {
                UIFavoritesInfo searchResultItem = iterator.next();
                if (event.getUid().equals(searchResultItem.getFavoritesInfo().getUid())) {
                    iterator.remove();
                }
            }
            searchResultAdapter.notifyDataSetChanged();
            updateEmptyView("");
        }
    }

    /**
     * Appends hits to whatever is already in results, which onSearchStart cleared. For example,
     * two hits for "abc" become two items that are flagged for highlighting with keyword "abc".
     * Nothing happens while the fragment is not added.
     */
    @Override
    public void onModuleSearchComplete(SearchableModule searchModule, String keyword, List<?> list) {
        SLog.i("Teams-Log", TAG, "onModuleSearchComplete");
        if (!isAdded()) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            UIFavoritesInfo result = UIFavoritesInfo.obtain((FavoritesInfo) list.get(i));
            result.setKeyWordBrightDisplay(true);
            result.setKeyWord(keyword);
            results.add(result);
        }
        updateEmptyView(keyword);
        if (results != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The third argument is always null here.
        return searchableModule.onCreateViewHolder(parent, viewType, null);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseSearchViewHolder baseSearchViewHolder = (BaseSearchViewHolder) holder;
        if (position == getItemCount() - 1) {
            baseSearchViewHolder.favoritesLine.setVisibility(View.GONE);
        } else {
            baseSearchViewHolder.favoritesLine.setVisibility(View.VISIBLE);
        }
        searchableModule.onBindViewHolder(holder, results.get(position), false);
        final UIFavoritesInfo resultItem = results.get(position);
        // A result-item click listener on a FavoritesSimpleSearchModule takes precedence and ends
        // the click. Otherwise the module's onItemClick runs with the activity and
        // backStackManager.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchableModule instanceof FavoritesSimpleSearchModule) {
                    FavoritesSimpleSearchModule searchModule = (FavoritesSimpleSearchModule) searchableModule;
                    if (searchModule.getOnSearchResultItemClickListener() != null) {
                        searchModule.getOnSearchResultItemClickListener().onResultItemClick(resultItem);
                        return;
                    }
                    searchableModule.onItemClick(getActivity(), backStackManager, resultItem);
                } else {
                    searchableModule.onItemClick(getActivity(), backStackManager, resultItem);
                }

            }
        });
    }

    /**
     * Stored for onItemClick; it stays null if this is never called.
     */
    public void setBackStackManager(BackStackManager backStackManager) {
        SLog.i("Teams-Log", TAG, "setBackStackManager");
        this.backStackManager = backStackManager;
    }

    @Override
    public int getItemViewType(int position) {
        return searchableModule.getItemViewType(results.get(position), 0);
    }

    @Override
    public int getItemCount() {
        // Returns 0 until onCreateView or setSearchableModule has created the list.
        return (results == null) ? 0 : results.size();
    }

    @Override
    public void setKeyword(String keyword) {
        SLog.i("Teams-Log", TAG, "setKeyword");
        this.keyword = keyword;
    }

    @Override
    public String getKeyword() {
        SLog.i("Teams-Log", TAG, "getKeyword");
        return keyword;
    }

    /**
     * Blocks any pending loadData result and empties the list. The empty view is not touched here;
     * onSearchComplete or arriving hits update it.
     */
    @Override
    public void onSearchStart(String searchKey) {
        SLog.i("Teams-Log", TAG, "onSearchStart");
        searchStarted = true;
        results.clear();
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResetSearch() {
        // Clears the flag but starts no new load, so the list stays empty until hits arrive or the
        // view is rebuilt.
        SLog.i("Teams-Log", TAG, "onResetSearch");
        searchStarted = false;
        results.clear();
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAllModulesSearchComplete(String keyword) {
        SLog.i("Teams-Log", TAG, "onAllModulesSearchComplete");
        if (!isAdded()) {
            return;
        }
    }

    /**
     * Only the emptiness of results decides the layout; the keyword argument is not read. With no
     * items, the list hides and the root loses its background; with items, the list shows over the
     * background drawable.
     */
    private void updateEmptyView(String keyword) {
        SLog.i("Teams-Log", TAG, "updateEmptyView");
        if (results.isEmpty()) {
            favoritesEmptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            searchFavoriteRootView.setBackground(null);
        } else {
            favoritesEmptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            searchFavoriteRootView.setBackgroundResource(R.drawable.bg_ffffff_16);

        }
    }

    @Override
    public void onStartSubSearch(SearchableModule parentModule, SearchableModule subModule, String keyword) {
        SLog.i("Teams-Log", TAG, "onStartSubSearch");
    }

    @Override
    public void onModuleSearchResultUpdate(SearchableModule module) {
        SLog.i("Teams-Log", TAG, "onModuleSearchResultUpdate");
        if (!isAdded()) {
            return;
        }
        // Only redraws; the results list is not changed.
        searchResultAdapter.notifyDataSetChanged();
    }


    @Override
    public void onModuleSearchResultRemoved(SearchableModule module, Object result) {
        SLog.i("Teams-Log", TAG, "onModuleSearchResultRemoved");
        if (!isAdded()) {
            return;
        }
    }

    @Override
    public void onSearchComplete(String keyword) {
        SLog.i("Teams-Log", TAG, "onSearchComplete");
        if (!isAdded()) {
            return;
        }
        // This is where a search with no hits shows the empty layout, since onModuleSearchComplete
        // is not given an empty module result to act on.
        updateEmptyView(keyword);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        SLog.i("Teams-Log", TAG, "setUserVisibleHint");
        super.setUserVisibleHint(isVisibleToUser);
        // The adapter is null before onCreateView, and the hint can be set before the view exists.
        if (isVisibleToUser && searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        SLog.i("Teams-Log", TAG, "onDestroy");
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
