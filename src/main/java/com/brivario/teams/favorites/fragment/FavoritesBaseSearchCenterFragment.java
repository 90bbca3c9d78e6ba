/*
 * Runs a favorites search screen inside a child fragment container, stacking a portal fragment, a
 * default result fragment and a per-module result fragment through BackStackManager. Subclasses
 * supply the searchable modules, and optionally a default one, and these are registered with the
 * shared SearchManager when the view is created. Search events from SearchManager are reposted on
 * a Handler and forwarded to whichever top-of-stack fragment last implemented SearchListener. The
 * listener is removed on pause and re-added on resume, and the search is shut down when the view
 * is destroyed.
 */
package com.brivario.teams.favorites.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchListener;
import cn.rongcloud.searchx.SearchManager;
import cn.rongcloud.searchx.SearchResultSupportFragment;
import cn.rongcloud.searchx.SearchSupportActivity;
import cn.rongcloud.searchx.SearchSupportFragment;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.searchx.common.OnBackPressedListener;

import com.brivario.teams.R;

import java.util.List;

public abstract class FavoritesBaseSearchCenterFragment extends Fragment implements SearchListener, OnBackPressedListener, SearchSupportFragment, View.OnTouchListener {
    private static final String TAG = "FavoritesBaseSearchCenterFragment";

    private int containerViewId;
    private BackStackManager rceFragmentManager;
    private  FavoritesSearchPortalFragment searchPortalFragment;
    private  FavoritesModuleSearchResultFragment moduleSearchResultFragment;
    private  FavoritesDefaultSearchResultFragment defaultSearchResultFragment;
    private SearchManager searchManager;
    /**
     * Set to the top fragment whenever the back stack changes and the new top implements
     * SearchListener; otherwise the previous value is kept.
     */
    private SearchListener searchListener;
    private List<SearchableModule> modules;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * the fragment, and every relayed search event runs there.
     */
    private Handler handler = new Handler();

    /**
     * The module the next search is limited to; null means the search covers all modules through
     * SearchManager.search.
     */
    private SearchableModule currentSearchableModule;
    /**
     * The module picked in the portal, or the subclass default. It is copied into
     * currentSearchableModule when a search starts from the portal.
     */
    private SearchableModule userCheckedSearchModule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SLog.i("Teams-Log",TAG,"onCreateView");
        View view = inflater.inflate(R.layout.rce_favorites_fragment_search_manager, container, false);

        // init runs on every view creation, building a new back stack manager and pushing a fresh
        // portal fragment.
        init();
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        SLog.i("Teams-Log",TAG,"onDestroyView");
        super.onDestroyView();
        // The manager is a shared instance, so this fragment both unregisters itself and shuts the
        // search down when its view goes away.
        if (searchManager != null) {
            searchManager.removeSearchListener(this);
            searchManager.shutdownSearch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchManager != null) {
            searchManager.removeSearchListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Compares by reference. Setup happens only when the manager holds a different module
        // list than this fragment's; the listener is re-added on every resume.
        if (searchManager != null) {
            if (searchManager.getSearchableModules() != modules) {
                searchManager.setupSearch(getActivity(), modules);
            }
            searchManager.addSearchListener(this);
        }
    }

    protected void init() {
        SLog.i("Teams-Log",TAG,"init");

        containerViewId = R.id.searchFragmentContainer;
        FragmentManager fragmentManager = getChildFragmentManager();

        rceFragmentManager = new BackStackManager(fragmentManager);
        searchManager = SearchManager.getInstance();

        // Keeps searchListener and the action bar in step with whichever fragment is on top after
        // each push or pop.
        rceFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment topFragment = rceFragmentManager.top();
                if (topFragment instanceof SearchListener) {
                    searchListener = (SearchListener)topFragment;
                }

                updateActionBar();
            }
        });

        modules = onResolveSearchableModules();
        // Setup must come before the next line, which asks for as many top-priority modules as the
        // manager now holds, that is, all registered modules in priority order.
        searchManager.setupSearch(getContext(), modules);

        searchPortalFragment = new FavoritesSearchPortalFragment();
        searchPortalFragment.init(searchManager.getTopPriorityModules(searchManager.getSearchableModules().size()), this);
        userCheckedSearchModule = onResolveDefaultSearchModule();
        searchPortalFragment.setDefaultSearchModule(userCheckedSearchModule);
        // The portal is the first and bottom entry of this stack.
        rceFragmentManager.push(containerViewId, searchPortalFragment, "favoritesPortal");
    }

    @Override
    public void search(final String keyword) {
        SLog.i("Teams-Log",TAG,"search");

        Fragment topFragment = rceFragmentManager.top();
        // topFragment is read before any push. From the portal, the first search pushes the
        // default result fragment, which is created once and reused. When a result fragment is
        // already on top, it only receives the new keyword below.
        if (topFragment == searchPortalFragment) {
            // A null user module here makes the posted search cover all modules.
            currentSearchableModule = userCheckedSearchModule;
            if (defaultSearchResultFragment == null) {
                defaultSearchResultFragment = new FavoritesDefaultSearchResultFragment();
                defaultSearchResultFragment.setBackStackManager(rceFragmentManager);
            }

            defaultSearchResultFragment.setKeyword(keyword);
            rceFragmentManager.push(containerViewId, defaultSearchResultFragment, "summarySearchResultFragment");
        }

        if (topFragment instanceof SearchResultSupportFragment) {
            ((SearchResultSupportFragment)topFragment).setKeyword(keyword);
        }

        // The search is posted to the handler rather than run inline.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentSearchableModule != null) {
                    searchManager.searchByModule(currentSearchableModule, keyword);
                } else {
                    searchManager.search(keyword);
                }
            }
        });

        // 更新ActionBar
        if (currentSearchableModule != null) {
            ((SearchSupportActivity)getActivity()).updateActionBar(true,
                    keyword,
                    currentSearchableModule.getHint(BaseApplication.getContext()),
                    currentSearchableModule.getCategoryName(BaseApplication.getContext()),
                    true);
        }

        // The start event is also posted to the same handler after the search runnable above, so
        // the top listener hears of the start only after the search call has run.
        onSearchStart(keyword);
    }

    /**
     * Called when the user checks a module. It makes that module both current and remembered,
     * pushes the module result fragment (created once and reused), and hands the fragment the
     * module after the push call.
     */
    void setCheckedtSearchModule(SearchableModule searchableModule) {
        SLog.i("Teams-Log",TAG,"setCheckedtSearchModule选择的module类型：" + searchableModule.getClass().getSimpleName());
        userCheckedSearchModule = searchableModule;
        currentSearchableModule = userCheckedSearchModule;
        if (moduleSearchResultFragment == null) {
            moduleSearchResultFragment = new FavoritesModuleSearchResultFragment();
            moduleSearchResultFragment.setBackStackManager(rceFragmentManager);
        }
        rceFragmentManager.push(containerViewId, moduleSearchResultFragment, "moduleSearchResultFragment");
        moduleSearchResultFragment.setSearchableModule(currentSearchableModule);
    }

    @Override
    public void resetSearch() {
        SLog.i("Teams-Log",TAG,"resetSearch");
        if (searchListener != null) {
            searchListener.onResetSearch();
        }
    }

    @Override
    public void onModuleSearchComplete(final SearchableModule module, final String keyword, final List<?> results) {
        SLog.i("Teams-Log",TAG,"onModuleSearchComplete");
        // Like the relays below, this posts to the handler and forwards only if a top listener has
        // been set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onModuleSearchComplete(module, keyword, results);
                }
            }
        });
    }

    @Override
    public void onSearchComplete(final String keyword) {
        SLog.i("Teams-Log",TAG,"onSearchComplete");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the result once detached or the activity is finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (searchListener != null) {
                    searchListener.onSearchComplete(keyword);
                }
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the root view, so touches do not pass through to views behind
        // it.
        return true;
    }

    @Override
    public void onAllModulesSearchComplete(final String keyword) {
        SLog.i("Teams-Log",TAG,"onAllModulesSearchComplete");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onAllModulesSearchComplete(keyword);
                }
            }
        });
    }

    @Override
    public void onStartSubSearch(SearchableModule module, SearchableModule subModule, String keyword) {
        SLog.i("Teams-Log",TAG,"onStartSubSearch");
    }

    @Override
    public void onSearchStart(final String keyword) {
        SLog.i("Teams-Log",TAG,"onSearchStart");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onSearchStart(keyword);
                }
            }
        });
    }

    @Override
    public void onResetSearch() {
        SLog.i("Teams-Log",TAG,"onResetSearch");
    }

    @Override
    public void onModuleSearchResultUpdate(final SearchableModule module) {
        SLog.i("Teams-Log",TAG,"onModuleSearchResultUpdate");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onModuleSearchResultUpdate(module);
                }
            }
        });
    }

    @Override
    public void onModuleSearchResultRemoved(final SearchableModule module, final Object removedResultItem) {
        SLog.i("Teams-Log",TAG,"onModuleSearchResultRemoved");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onModuleSearchResultRemoved(module, removedResultItem);
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        SLog.i("Teams-Log",TAG,"onBackPressed");

        // Clears both module choices before popping. A later search from the portal then covers
        // all modules until one is checked again, even if the subclass supplied a default. Returns
        // whatever pop reports.
        resetSearchState();
        return rceFragmentManager.pop();
    }

    @Override
    public boolean onBackClick() {
        SLog.i("Teams-Log",TAG,"onBackClick");

        // Same steps as onBackPressed.
        resetSearchState();
        return rceFragmentManager.pop();
    }

    private void resetSearchState() {
        currentSearchableModule =null;
        userCheckedSearchModule = null;
    }

    /**
     * Shows the current module's hint, or the generic search string when no module is set, with no
     * keyword. Does nothing unless the host activity is a SearchSupportActivity.
     */
    private void updateActionBar() {
        SLog.i("Teams-Log",TAG,"updateActionBar");

        String hint;
        if (currentSearchableModule != null) {
            hint = currentSearchableModule.getHint(BaseApplication.getContext());
        } else {
            hint = getString(R.string.rce_search);
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof SearchSupportActivity) {
            ((SearchSupportActivity)activity).updateActionBar(true,
                    null,
                    hint,
                    null,
                    true);
        }
    }

    /**
     * The default of null leaves the first search from the portal unrestricted.
     */
    protected SearchableModule onResolveDefaultSearchModule() {
        return null;
    }


    /**
     * Called once per init; the returned list is also kept in modules for the reference check in
     * onResume.
     */
    protected abstract List<SearchableModule> onResolveSearchableModules();

    @Override
    public String searchHint() {
        return null;
    }
}
