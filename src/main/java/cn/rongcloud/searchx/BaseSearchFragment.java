/*
 * Hosts a combined search page whose child fragment manager swaps two fragments in one container:
 * a search history list and a result fragment. onCreate picks the result fragment from the number
 * of modules the subclass returns, registers it with SearchManager as the search listener and then
 * shows history. search shows the results and searches every module, or only the module when there
 * is just one; resetSearch goes back to history. A history click is first passed to an outside
 * listener, then pops the child back stack and runs the same search.
 */
package cn.rongcloud.searchx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.rongcloud.contact.R;

import java.util.List;

/**
 * 聚合搜索页
 */
public abstract class BaseSearchFragment extends Fragment implements SearchSupportFragment, SearchHistoryFragment.OnSearchHistoryClickListener {

    /**
     * Outside listener told of history clicks before the search starts; null means no one is told.
     */
    private SearchHistoryFragment.OnSearchHistoryClickListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_searchx_search_fragment_container, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the listener is removed here; the search set up in onCreate is not shut down.
        if (searchManager != null) {
            searchManager.removeSearchListener(searchListener);
        }
    }

    private SearchManager searchManager;
    private List<SearchableModule> searchableModules;
    private Fragment fragment;
    private SearchListener searchListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchableModules = onResolveSearchableModules();
        if (searchableModules == null || searchableModules.isEmpty()) {
            // Thrown for an empty list as well as for null.
            throw new IllegalStateException("onResolveSearchableModules should not return null");
        } else if (searchableModules.size() > 1) {
            // 多于一个以上的 module,应该包含一层 summary
            fragment = SearchResultSummaryFragment.newInstance(1);
        } else {
            fragment = new ModuleSearchResultFragment();
            ((ModuleSearchResultFragment) fragment).setSearchableModule(searchableModules.get(0));
        }
        // The cast needs both result fragment types to implement SearchListener; otherwise it
        // throws ClassCastException.
        searchListener = (SearchListener) fragment;
        searchManager = SearchManager.getInstance();
        searchManager.setupSearch(getActivity(), searchableModules);
        searchManager.addSearchListener(searchListener);
        searchHistoryFragment = new SearchHistoryFragment();
        searchHistoryFragment.setOnSearchHistoryClickListener(this);
        // The result fragment is added first and then replaced by history, so when isShowHistory
        // is false the results stay in the container from the start.
        addFragment(fragment);
        switchToHistoryFragment();
    }

    @Override
    public void search(String query) {
        switchToFragment(fragment);
        // The listener is told before the search call, so it can reset its list before results
        // arrive.
        searchListener.onSearchStart(query);
        // 多个 module 时全部搜索，否则只搜索该 module
        if (searchableModules.size() > 1) {
            searchManager.search(query);
        } else {
            searchManager.searchByModule(searchableModules.get(0), query);
        }
    }

    @Override
    public void resetSearch() {
        switchToHistoryFragment();
        searchListener.onResetSearch();
    }

    @Override
    public void onClickSearchHistory(String keyword) {
        if (listener != null) {
            listener.onClickSearchHistory(keyword);
        }
        getChildFragmentManager().popBackStack();
        search(keyword);
    }

    public void setOnSearchHistoryClickListener(SearchHistoryFragment.OnSearchHistoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Subclasses return false to drop history; resetSearch then keeps the result fragment on
     * screen.
     */
    protected boolean isShowHistory() {
        return true;
    }

    public abstract List<SearchableModule> onResolveSearchableModules();

    private void switchToFragment(Fragment fragment) {
        // replace removes every fragment in the container, so only one of history or results is
        // attached at a time. commit, unlike the activity's commitAllowingStateLoss, throws if
        // state has already been saved.
        getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void switchToHistoryFragment() {
        if (isShowHistory()) {
            switchToFragment(searchHistoryFragment);
        }
    }

    private void addFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    private SearchHistoryFragment searchHistoryFragment;
}
