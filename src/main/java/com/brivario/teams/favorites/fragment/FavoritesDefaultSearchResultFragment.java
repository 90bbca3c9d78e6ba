/*
 * Shows favorites search results gathered from one or more searchable modules in a single list
 * ordered by creation date, newest first. Each module's results arrive through
 * onModuleSearchComplete, are wrapped together with their module, appended to mergedSearchResult
 * and re-sorted. The fragment also acts as the data source for FavoritesSearchResultAdapter: the
 * adapter asks it for view types, holders, bindings and the count, and creating or binding a row
 * is delegated to the row's own module. onSearchStart and onResetSearch empty the list, and a
 * single-delete event on the EventBus removes matching rows while the fragment is registered.
 */
package com.brivario.teams.favorites.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchListener;
import cn.rongcloud.searchx.SearchResultSupportFragment;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesEvent;
import com.brivario.teams.favorites.ItemValueWrapper;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.adapter.FavoritesSearchResultAdapter;
import com.brivario.teams.favorites.module.FavoritesSimpleSearchModule;
import com.brivario.teams.favorites.viewholder.BaseSearchViewHolder;

import io.rong.imkit.model.FavoritesInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritesDefaultSearchResultFragment extends Fragment implements SearchResultSupportFragment, SearchListener, View.OnTouchListener {
    private static final String TAG = FavoritesDefaultSearchResultFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private FavoritesSearchResultAdapter searchResultAdapter;
    /**
     * Holds rows from every module in one list, so adapter positions index straight into it; each
     * wrapper keeps its module so binding and clicks reach the module that produced the row.
     */
    private List<ItemValueWrapper> mergedSearchResult = new ArrayList<>();
    private String keyword;
    private BackStackManager backStackManager;
    /**
     * Filled lazily by getItemViewType, because onCreateViewHolder only receives a view type and
     * must look up the module that can build a holder for it.
     */
    private SparseArray<SearchableModule> viewType2Searchable = new SparseArray<>();
    private FrameLayout searchFavoriteRootView;
    private LinearLayout favoritesEmptyLayout;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FavoritesDefaultSearchResultFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroyView unregisters while the fragment instance lives on, so registration is also
        // checked again when the view is rebuilt.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SLog.i("Teams-Log", TAG, "onCreateView");
        View view = inflater.inflate(R.layout.rce_favorites_search_result_fragment, container, false);
        searchFavoriteRootView = view.findViewById(R.id.search_favorite_root_view);
        recyclerView = view.findViewById(R.id.recyclerView);
        favoritesEmptyLayout = view.findViewById(R.id.favorites_empty_view);
        searchResultAdapter = new FavoritesSearchResultAdapter(this);
        recyclerView.setAdapter(searchResultAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        view.setOnTouchListener(this);
        // The isRegistered check avoids a second registration on the first view creation, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        SLog.i("Teams-Log", TAG, "setUserVisibleHint");
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Rebinds the rows when the page becomes visible.
            searchResultAdapter.notifyDataSetChanged();
        }
    }

    public void setBackStackManager(BackStackManager backStackManager) {
        SLog.i("Teams-Log", TAG, "setBackStackManager");
        this.backStackManager = backStackManager;
    }

    @Override
    public void onSearchStart(String searchInput) {
        SLog.i("Teams-Log", TAG, "onSearchStart");
        // Both the rows and the view-type cache are emptied so stale module mappings do not
        // survive into the new search.
        mergedSearchResult.clear();
        viewType2Searchable.clear();
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResetSearch() {
        SLog.i("Teams-Log", TAG, "onResetSearch");
        mergedSearchResult.clear();
        viewType2Searchable.clear();
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchComplete(String keyword) {
        SLog.i("Teams-Log", TAG, "onSearchComplete");
        if (!isAdded()) {
            return;
        }

        // keyword is passed through but updateEmptyView decides only from whether
        // mergedSearchResult is empty.
        updateEmptyView(keyword);
    }

    private void updateEmptyView(String keyword) {
        SLog.i("Teams-Log", TAG, "updateEmptyView");
        // Empty shows the placeholder, hides the list and drops the rounded white background;
        // otherwise the reverse.
        if (mergedSearchResult.isEmpty()) {
            favoritesEmptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            searchFavoriteRootView.setBackground(null);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            favoritesEmptyLayout.setVisibility(View.GONE);
            searchFavoriteRootView.setBackgroundResource(R.drawable.bg_ffffff_16);
        }
    }

    @Override
    public void onAllModulesSearchComplete(String keyword) {
        SLog.i("Teams-Log", TAG, "onAllModulesSearchComplete");
        if (!isAdded()) {
            return;
        }
        // With no rows there is nothing to rebind; updateEmptyView still runs so the placeholder
        // appears.
        if (mergedSearchResult.size() != 0) {
            searchResultAdapter.notifyDataSetChanged();
        }
        updateEmptyView(keyword);
    }

    @Override
    public void onStartSubSearch(SearchableModule fromModule, SearchableModule toModule, String keyword) {
        SLog.i("Teams-Log", TAG, "onStartSubSearch");
    }

    @Override
    public void onModuleSearchResultUpdate(SearchableModule module) {
        SLog.i("Teams-Log", TAG, "onModuleSearchResultUpdate");
        if (!isAdded()) {
            return;
        }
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
    public void onModuleSearchComplete(SearchableModule module, String keyword, List<?> result) {
        SLog.i("Teams-Log", TAG, "onModuleSearchComplete");

        if (!isAdded()) {
            return;
        }

        // A module with no hits leaves rows from other modules in place and only refreshes the
        // empty state.
        if (result == null || result.size() == 0) {
            updateEmptyView(keyword);
            return;
        }

        int size = result.size();

        int index = mergedSearchResult.size() > 0 ? mergedSearchResult.size() : 0;

        for (int i = 0; i < result.size(); i++) {
            // Each result must be a FavoritesInfo, since it is cast without a check; each row is
            // marked to highlight the keyword.
            UIFavoritesInfo uiFavoritesInfo = UIFavoritesInfo.obtain((FavoritesInfo) result.get(i));
            uiFavoritesInfo.setKeyWordBrightDisplay(true);
            uiFavoritesInfo.setKeyWord(keyword);
            ItemValueWrapper mergedData = new ItemValueWrapper(module, uiFavoritesInfo);
            // Rows are appended after those from modules that finished earlier, so the full list
            // is re-sorted below.
            mergedSearchResult.add(mergedData);
        }

        // newest first
        mergedSearchResult.sort(new Comparator<ItemValueWrapper>() {
            @Override
            public int compare(ItemValueWrapper o1, ItemValueWrapper o2) {
                // Larger createDate sorts first: with dates 100, 300 and 200 the order becomes
                // 300, 200, 100; equal dates compare as 0.
                return o2.resultItem.getFavoritesInfo().getCreateDate() < o1.resultItem.getFavoritesInfo().getCreateDate() ? -1
                        : (o2.resultItem.getFavoritesInfo().getCreateDate() > o1.resultItem.getFavoritesInfo().getCreateDate() ? 1 : 0);
            }
        });
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        SearchableModule module = mergedSearchResult.get(position).module;
        // Records which module owns this view type; RecyclerView asks for the type of a position
        // before creating a holder for it.
        int viewType = module.getItemViewType(mergedSearchResult.get(position).resultItem, 0);
        viewType2Searchable.put(viewType, module);
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchableModule module = viewType2Searchable.get(viewType);
        // Relies on getItemViewType having cached the module for this type.
        return module.onCreateViewHolder(parent, viewType, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemValueWrapper vw = mergedSearchResult.get(position);
        SearchableModule module = vw.module;
        boolean isSummary = false;

        // Every module holder must extend BaseSearchViewHolder, since it is cast without a check.
        BaseSearchViewHolder baseSearchViewHolder = (BaseSearchViewHolder) holder;
        if (baseSearchViewHolder.favoritesLine != null) {
            // Hides the divider on the last row only; with 3 rows, position 2 has no line.
            if (position == getItemCount() - 1) {
                baseSearchViewHolder.favoritesLine.setVisibility(View.GONE);
            } else {
                baseSearchViewHolder.favoritesLine.setVisibility(View.VISIBLE);
            }
        }


        module.onBindViewHolder(holder, vw.resultItem, isSummary);

        baseSearchViewHolder.itemView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // A FavoritesSimpleSearchModule with its own result listener handles the click
                // itself; any other case falls back to the module's onItemClick with the back
                // stack manager.
                if (module instanceof FavoritesSimpleSearchModule) {
                    FavoritesSimpleSearchModule favoritesSimpleSearchModule = (FavoritesSimpleSearchModule) module;
                    if (favoritesSimpleSearchModule.getOnSearchResultItemClickListener() != null) {
                        favoritesSimpleSearchModule.getOnSearchResultItemClickListener().onResultItemClick(vw.resultItem);
                    } else {
                        module.onItemClick(getActivity(), backStackManager, vw.resultItem);
                    }
                } else {
                    module.onItemClick(getActivity(), backStackManager, vw.resultItem);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // The list is created at field initialisation and never reassigned here, so in practice
        // this returns its size.
        return null == mergedSearchResult ? 0 : mergedSearchResult.size();
    }


    @Override
    public void setKeyword(String keyword) {
        SLog.i("Teams-Log", TAG, "setKeyword");
        // Stored only for getKeyword; the search callbacks take their keyword as a parameter.
        this.keyword = keyword;
    }

    @Override
    public String getKeyword() {
        SLog.i("Teams-Log", TAG, "getKeyword");
        return keyword;
    }


    @Override
    public void onDestroyView() {
        SLog.i("Teams-Log", TAG, "onDestroyView");
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FavoritesEvent.FavoritesSingleDeleteEvent favoritesSingleDeleteEvent) {
        if (mergedSearchResult != null && mergedSearchResult.size() > 0) {
            Iterator<ItemValueWrapper> iterator = mergedSearchResult.iterator();
            while (iterator.hasNext()) {
                ItemValueWrapper next = iterator.next();
                // Every row whose uid matches is removed, duplicates included; the iterator is
                // used so removal during the loop does not throw.
                if (favoritesSingleDeleteEvent.getUid().equals(next.resultItem.getFavoritesInfo().getUid())) {
                    iterator.remove();
                }
            }
            searchResultAdapter.notifyDataSetChanged();
            // An empty keyword is fine since updateEmptyView ignores it.
            updateEmptyView("");
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch that reaches the root view, so touches don't fall
        // through to views behind this fragment.
        return true;
    }
}
