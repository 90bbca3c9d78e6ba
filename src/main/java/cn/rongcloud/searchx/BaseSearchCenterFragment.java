/*
 * Hosts a search screen made of a back stack of child fragments (portal, history, summary results
 * and per-module results), a horizontal category strip that picks the module to search, and a
 * relay for search callbacks. Setup runs from onCreateView: the subclass's modules are registered
 * with the shared SearchManager, the strip is built, and the portal is pushed first. A call to
 * search(keyword) picks or updates a result page based on the fragment at the top of the stack,
 * then posts the actual search to SearchManager. SearchManager callbacks are reposted through one
 * Handler to whichever top fragment implements SearchListener, which a back-stack listener keeps
 * current. Two fields carry the shared state: userCheckedSearchModule is the module chosen in the
 * strip, and currentSearchableModule is the module the next search runs on, where null means all
 * modules.
 */
package cn.rongcloud.searchx;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.ScreenUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.searchx.common.ActionBarTitleProvider;
import cn.rongcloud.searchx.common.OnBackPressedListener;
import cn.rongcloud.searchx.common.OnSearchModuleSelectListener;
import cn.rongcloud.searchx.modules.AppArticleSearchModule;
import cn.rongcloud.searchx.modules.AppSearchModule;
import cn.rongcloud.searchx.modules.CloudDocSearchModule;
import cn.rongcloud.searchx.modules.ConversationSearchModule;
import cn.rongcloud.searchx.modules.DeleteStaffSearchModule;
import cn.rongcloud.searchx.modules.GroupSearchModule;
import cn.rongcloud.searchx.modules.StaffSearchModule;
import cn.rongcloud.searchx.modules.WeeklySearchModule;
import cn.rongcloud.searchx.modules.WorkspaceAppSearchModule;
import cn.rongcloud.searchx.portal.GridCategoryAdapter;
import cn.rongcloud.searchx.portal.PortalCategoryBean;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.CacheTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must supply the module list and may override the default module and portal
 * visibility; touches that reach the root view are consumed so they go no further.
 */
public abstract class BaseSearchCenterFragment extends Fragment implements SearchListener, SearchHistoryFragment.OnSearchHistoryClickListener, OnShowMoreItemClickListener, OnBackPressedListener, SearchSupportFragment, View.OnTouchListener {

    private static final String TAG = BaseSearchCenterFragment.class.getSimpleName();

    /**
     * Shared singleton fetched in init; this fragment registers and unregisters itself as its
     * listener.
     */
    private SearchManager searchManager;
    /**
     * Wraps the child fragment manager; its top() decides how search, reset and back behave.
     */
    private BackStackManager rceFragmentManager;
    private SearchHistoryFragment searchHistoryFragment;
    private SearchPortalFragment searchPortalFragment;

    /**
     * Module chosen in the category strip or by onResolveDefaultSearchModule; null stands for the
     * "all" entry.
     */
    private SearchableModule userCheckedSearchModule;
    private SearchResultSummaryFragment searchResultSummaryFragment;
    /**
     * Created lazily and reused for later module searches, except sub-searches, which get their
     * own instance.
     */
    private ModuleSearchResultFragment moduleSearchResultFragment;
    /**
     * Receives every forwarded search callback; reassigned on each back-stack change only when the
     * new top implements SearchListener, otherwise the previous target stays.
     */
    private SearchListener searchListener;
    private int containerViewId;
    private List<SearchableModule> modules;
    /**
     * Decides between searchByModule and a search over all modules when the posted search runs.
     */
    private SearchableModule currentSearchableModule;
    /**
     * Created with the no-argument constructor, so posts run on the looper of the thread that
     * built this fragment; cleared in onDestroyView.
     */
    private Handler handler = new Handler();
    private RecyclerView rvPager;
    private GridCategoryAdapter adapter;
    private View viewLine;
    /**
     * A null profile or a visitor user hides the category strip.
     */
    private StaffInfo staffInfo;
    private boolean isCreateGroup = false;
    private View rootView;
    private SearchHistoryFragment.OnSearchHistoryClickListener searchHistoryClickListener;
    private OnSearchModuleSelectListener searchModuleSelectListener;

    /**
     * Its background is cleared for the portal and set to a white drawable for the summary page.
     */
    private View searchFragmentContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreateView's init reads it to decide strip visibility.
        staffInfo = CacheTask.getInstance().getMyStaffInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rce_searchx_fragment_search_manager, container, false);
        searchFragmentContainer = rootView.findViewById(R.id.searchFragmentContainer);
        // Must follow the inflate and the container lookup, since init finds strip views in
        // rootView and its back-stack listener uses searchFragmentContainer.
        init();
        rootView.setOnTouchListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //退出fragment时候，移除一些监听
        if (searchPortalFragment != null) {
            // Drops this fragment's references from the portal so it does not call back into a
            // destroyed view.
            searchPortalFragment.setSearchModuleSelectListener(null);
            searchPortalFragment.setOnSearchHistoryClickListener(null);
        }
        if (handler != null) {
            // Discards queued forwarded callbacks and searches so none of them run against views
            // that no longer exist.
            handler.removeCallbacksAndMessages(null);
        }
        if (searchManager != null) {
            searchManager.shutdownSearch();
        }
    }

    /**
     * Order matters: the back-stack listener is registered before anything is pushed, and the
     * portal is pushed last so its push already triggers that listener.
     */
    protected void init() {
        containerViewId = R.id.searchFragmentContainer;
        FragmentManager fragmentManager = getChildFragmentManager();
        rceFragmentManager = new BackStackManager(fragmentManager);
        rceFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Reads the new top after each push or pop, so callbacks and the action bar follow
                // the visible page.
                Fragment topFragment = rceFragmentManager.top();
                if (topFragment instanceof SearchListener) {
                    searchListener = (SearchListener) topFragment;
                }
                if (topFragment instanceof SearchPortalFragment) {
                    // Portal path skips updateActionBar, leaving the action bar as the previous
                    // step set it.
                    searchFragmentContainer.setBackground(null);//移除fragment容器背景，让portalFragment容器的下个父容器展现
                } else {
                    updateActionBar();
                }
            }
        });
        searchManager = SearchManager.getInstance();
        // Kept so onStart can tell, by reference, whether the singleton still holds this list.
        modules = onResolveSearchableModules();
        searchManager.setupSearch(getActivity(), modules);
        searchManager.addSearchListener(this);
        intCategoryPager(modules);
        searchPortalFragment = new SearchPortalFragment();
        // Requests as many top-priority modules as are registered, so the portal receives every
        // module in priority order.
        searchPortalFragment.init(searchManager.getTopPriorityModules(searchManager.getSearchableModules().size()), this);
        // Passes whatever listener was set before onCreateView; setting one later does not reach
        // the portal.
        searchPortalFragment.setSearchModuleSelectListener(searchModuleSelectListener);
        searchPortalFragment.setOnSearchHistoryClickListener(this);
        boolean isSearchPortalVisible = getIsSearchPortalVisible();
        searchPortalFragment.setSearchPortalVisible(isSearchPortalVisible);
        userCheckedSearchModule = onResolveDefaultSearchModule();
        searchPortalFragment.setDefaultSearchModule(userCheckedSearchModule);
        rceFragmentManager.push(containerViewId, searchPortalFragment, "portal");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Compared by reference: if the shared manager was set up with another list (for example
        // by another screen), this list is registered again along with this listener.
        if (searchManager != null && searchManager.getSearchableModules() != modules) {
            searchManager.setupSearch(getActivity(), modules);
            searchManager.addSearchListener(this);
        }
        // With no module in use, the portal is told to reset its default module each time the
        // fragment restarts.
        if (currentSearchableModule == null && searchPortalFragment != null && searchPortalFragment.isAdded()) {
            searchPortalFragment.resetDefaultSearchModule();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (searchManager != null) {
            searchManager.removeSearchListener(this);
        }
    }

    protected abstract List<SearchableModule> onResolveSearchableModules();

    /**
     * Null means the strip and portal start on the "all" entry.
     */
    protected SearchableModule onResolveDefaultSearchModule() {
        return null;
    }

    @Override
    public void search(String keyword) {
        // Null or empty keywords start nothing and leave the stack untouched.
        if (keyword == null || keyword.isEmpty()) {
            return;
        }
        Fragment topFragment = rceFragmentManager.top();
        //在未进入中间搜索结果页时，从portal页发起搜索
        if (topFragment == searchPortalFragment) {
            Log.d(TAG, "search: BaseSearchCenterFragment topFragment == searchPortalFragment:");
            // The strip's choice only becomes the search module at this point, when a search
            // leaves the portal.
            currentSearchableModule = userCheckedSearchModule;
            Log.d(TAG, "search: BaseSearchCenterFragment:" + (currentSearchableModule != null));
            // Report label; StaffSearchModule maps to "contacts", while a chosen module of an
            // unlisted class, such as AppSearchModule, keeps "all" yet still takes the module
            // branch.
            String triggerId = "all";
            if (currentSearchableModule != null) {
                if (currentSearchableModule instanceof StaffSearchModule) {
                    triggerId = "contacts";
                } else if (currentSearchableModule instanceof GroupSearchModule) {
                    triggerId = "group";
                } else if (currentSearchableModule instanceof ConversationSearchModule) {
                    triggerId = "record";
                } else if (currentSearchableModule instanceof DeleteStaffSearchModule) {
                    triggerId = "delete_contacts";
                } else if (currentSearchableModule instanceof WorkspaceAppSearchModule) {
                    triggerId = "app";
                } else if (currentSearchableModule instanceof WeeklySearchModule) {
                    triggerId = "weekly";
                } else if (currentSearchableModule instanceof CloudDocSearchModule) {
                    triggerId = "clouddoc";
                }
                EsReportUtils.getInstance().reportSearchCenterKeyword(triggerId, keyword);
                if (moduleSearchResultFragment == null) {
                    // Built once and given the back-stack manager so it can navigate the same
                    // stack.
                    moduleSearchResultFragment = new ModuleSearchResultFragment();
                    moduleSearchResultFragment.setBackStackManager(rceFragmentManager);
                }
                Log.d(TAG, "search: BaseSearchCenterFragment ModuleSearchResultFragment:");
                rceFragmentManager.push(containerViewId, moduleSearchResultFragment, "moduleSearchResultFragment");
                moduleSearchResultFragment.setKeyword(keyword);
                moduleSearchResultFragment.setSearchableModule(currentSearchableModule); // 注意先后顺序
            } else {
                //进入中间页搜索结果
                EsReportUtils.getInstance().reportSearchCenterKeyword(triggerId, keyword);
                if (searchResultSummaryFragment == null) {
                    // Created once with its listener for "show more", which leads to
                    // onShowMoreItemClick.
                    searchResultSummaryFragment = SearchResultSummaryFragment.newInstance(0);
                    searchResultSummaryFragment.setOnShowMoreItemClickListener(this);
                    searchResultSummaryFragment.setBackStackManager(rceFragmentManager);
                }
                Log.d(TAG, "search: BaseSearchCenterFragment SearchResultSummaryFragment:");
                searchResultSummaryFragment.setKeyword(keyword);//先设值再push
                rceFragmentManager.push(containerViewId, searchResultSummaryFragment, "summarySearchResultFragment");
            }
        } else if (topFragment instanceof SearchHistoryFragment) {
            // 搜索单个module
            if (moduleSearchResultFragment == null) {
                moduleSearchResultFragment = new ModuleSearchResultFragment();
                moduleSearchResultFragment.setBackStackManager(rceFragmentManager);
            }
            // The current module is applied to both a new and a reused page.
            if (currentSearchableModule != null) {
                moduleSearchResultFragment.setSearchableModule(currentSearchableModule);
            }
            rceFragmentManager.insertAt("moduleSearchResultFragment", containerViewId, "moduleSearchResultFragment",
                    moduleSearchResultFragment, true);
            moduleSearchResultFragment.setKeyword(keyword);
        } else if (topFragment instanceof SearchResultSupportFragment) {
            SearchResultSupportFragment resultFragment = (SearchResultSupportFragment) topFragment;
            resultFragment.setKeyword(keyword);
        }
        // Posted so the search starts after the pushes above have been queued; the module is read
        // when the post runs, not when it is queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "search: BaseSearchCenterFragment run: currentSearchableModule != null:" + (currentSearchableModule != null));
                onSearchStart(keyword);
                if (currentSearchableModule != null) {
                    searchManager.searchByModule(currentSearchableModule, keyword);
                } else {
                    searchManager.search(keyword);
                }
            }
        });
        // With a module in use, the action bar shows the keyword and that module's hint, and
        // onSearchStart is also forwarded right away besides the posted one.
        if (currentSearchableModule != null) {
            Log.d(TAG, "search: currentSearchableModule != null,keyword:" + keyword);
            ((SearchSupportActivity) getActivity()).updateActionBar(true, keyword, currentSearchableModule.getHint(BaseApplication.getContext()), null, false);
            onSearchStart(keyword);
        }
    }

    @Override
    public void resetSearch() {
        Fragment topFragment = rceFragmentManager.top();
        if (topFragment == null || topFragment == searchPortalFragment) {
            Log.d(TAG, "search: topFragment == null || topFragment == searchPortalFragment ");
            return;
        }
        // A summary or module result page is popped; any other top gets the history page pushed
        // over it.
        if (topFragment == searchResultSummaryFragment) {
            Log.d(TAG, "search: topFragment == searchResultSummaryFragment");
            rceFragmentManager.pop();
        } else if (topFragment instanceof ModuleSearchResultFragment) {
            Log.d(TAG, "search: topFragment == moduleSearchResultFragment");
            rceFragmentManager.pop();
        } else {
            if (searchHistoryFragment == null) {
                searchHistoryFragment = new SearchHistoryFragment();
            }
            Log.d(TAG, "search: searchHistoryFragment");
            searchHistoryFragment.setOnSearchHistoryClickListener(this);
            rceFragmentManager.push(containerViewId, searchHistoryFragment, "history");
        }
        // The fragment that was on top before this reset is told, even if it has just been popped.
        if (topFragment instanceof SearchListener) {
            ((SearchListener) topFragment).onResetSearch();
        }
    }

    /**
     * Left empty because this fragment forwards callbacks and is never a forwarding target itself.
     */
    @Override
    public void onResetSearch() {
    }

    @Override
    public void onModuleSearchComplete(final SearchableModule module, final String keyword, final List<?> results) {
        // Each forwarded callback reads searchListener when the post runs, so it reaches the page
        // on top at that moment rather than when the result arrived.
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
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no completion callbacks.
                if (getActivity().isFinishing()) return;
                if (searchListener != null) {
                    searchListener.onSearchComplete(keyword);
                }
            }
        });
    }

    @Override
    public void onAllModulesSearchComplete(final String keyword) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onAllModulesSearchComplete(keyword);
                }
            }
        });
    }

    /**
     * Sub-searches always use a fresh page, hide the category strip, and start searching before
     * the push; the tag is "sub" plus both category names, for example "subA:B" for parent A and
     * sub-module B.
     */
    @Override
    public void onStartSubSearch(SearchableModule parent, SearchableModule subModule, String keyword) {
        ModuleSearchResultFragment moduleSearchResultFragment = new ModuleSearchResultFragment();
        moduleSearchResultFragment.setSearchableModule(subModule);
        rvPager.setVisibility(View.GONE);
        viewLine.setVisibility(View.GONE);
        searchManager.searchByModule(subModule, keyword);
        String name = "sub" + parent.getCategoryName(BaseApplication.getContext()) + ":" + subModule.getCategoryName(BaseApplication.getContext());
        rceFragmentManager.push(containerViewId, moduleSearchResultFragment, name);
    }

    @Override
    public void onSearchStart(final String keyword) {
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
    public void onModuleSearchResultUpdate(final SearchableModule module) {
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
    public void onModuleSearchResultRemoved(final SearchableModule module, final Object resultItem) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onModuleSearchResultRemoved(module, resultItem);
                }
            }
        });
    }

    /**
     * The top page gets the first chance to handle back; the stack is popped only when it does not
     * consume it.
     */
    @Override
    public boolean onBackPressed() {
        Fragment topFragment = rceFragmentManager.top();
        boolean consume = false;
        if (topFragment != null) {
            if (topFragment instanceof OnBackPressedListener) {
                consume = ((OnBackPressedListener) topFragment).onBackPressed();
            }
        }
        // Brings back a strip hidden by a sub-search, under the same non-visitor and
        // portal-visible rules that intCategoryPager uses to show it.
        if (rvPager.getVisibility() == View.GONE && staffInfo != null && staffInfo.getUserType() != UserType.VISITOR && getIsSearchPortalVisible()) {
            rvPager.setVisibility(View.VISIBLE);
            if (viewLine.getVisibility() == View.GONE) {
                viewLine.setVisibility(View.VISIBLE);
            }
        }
        return consume || rceFragmentManager.pop();
    }

    @Override
    public boolean onBackClick() {
        Fragment topFragment = rceFragmentManager.top();
        boolean consume = false;
        if (topFragment != null) {
            if (topFragment instanceof OnBackPressedListener) {
                consume = ((OnBackPressedListener) topFragment).onBackClick();
            }
        }
        return consume || rceFragmentManager.pop();
    }

    /**
     * Maps the top page to action-bar settings: a sub-module page shows its title, module or
     * summary pages show the search box with their keyword, history, portal or an empty stack show
     * the search box with a back icon, and an ActionBarTitleProvider shows its title with a back
     * icon.
     */
    private void updateActionBar() {
        String keyword = null;
        Fragment topFragment = rceFragmentManager.top();
        boolean showSearchEditText = false;
        boolean showBackIcon = true;
        String title = null;
        if (topFragment instanceof ModuleSearchResultFragment) {
            ModuleSearchResultFragment moduleSearchResultFragment = (ModuleSearchResultFragment) topFragment;
            if (moduleSearchResultFragment.getSearchableModule() instanceof SubSearchableModule) {
                title = ((SubSearchableModule) moduleSearchResultFragment.getSearchableModule()).getTitle();
                showBackIcon = false;
            } else {
                keyword = ((SearchResultSupportFragment) topFragment).getKeyword();
                showSearchEditText = true;
                showBackIcon = false;
            }
        } else if (topFragment instanceof SearchResultSummaryFragment) {
            keyword = ((SearchResultSupportFragment) topFragment).getKeyword();
            showSearchEditText = true;
            showBackIcon = false;
        } else if (topFragment == null || topFragment instanceof SearchHistoryFragment || topFragment instanceof SearchPortalFragment) {
            showSearchEditText = true;
        } else if (topFragment instanceof ActionBarTitleProvider) {
            title = ((ActionBarTitleProvider) topFragment).getTitle();
        }
        String hint = null;
        // Hint comes from the module in use, so it stays null when searching all modules.
        if (currentSearchableModule != null) {
            hint = currentSearchableModule.getHint(BaseApplication.getContext());
        }
        FragmentActivity activity = getActivity();
        // The action bar is only changed when the host activity implements SearchSupportActivity.
        if (activity instanceof SearchSupportActivity) {
            Log.d(TAG, "search: setDefaultSearchModule updateActionBar:这里 showSearchEditText:" + showSearchEditText + "  keyword:" + keyword);
            ((SearchSupportActivity) activity).updateActionBar(showSearchEditText, keyword, hint, title, showBackIcon);
        }
    }

    /**
     * A null module (the "all" entry) falls back to the subclass default; the search module in use
     * follows the choice at once.
     */
    void setDefaultSearchModule(SearchableModule module, boolean showBackIcon) {
        if (module == null) {
            userCheckedSearchModule = onResolveDefaultSearchModule();
        } else {
            userCheckedSearchModule = module;
        }
        FragmentActivity activity = getActivity();
        // Literal fallback used when the fragment is detached and no resources are reachable.
        String hint = activity != null ? activity.getString(R.string.rce_enter_keyword) : "输入关键字";
        currentSearchableModule = userCheckedSearchModule;
        // Only an explicit module replaces the generic hint, so a non-null fallback default still
        // shows the generic one.
        if (module != null) {
            hint = module.getHint(BaseApplication.getContext());
        }
        if (activity instanceof SearchSupportActivity) {
            ((SearchSupportActivity) activity).updateActionBar(true, searchManager.getCurrentKeyword(), hint, null, showBackIcon);
        }
    }

    @Override
    public void onClickSearchHistory(String keyword) {
        // Runs the search first so the external listener sees the stack as it is after the search.
        search(keyword);
        if (searchHistoryClickListener != null) {
            searchHistoryClickListener.onClickSearchHistory(keyword);
        }
    }

    @Override
    public void onShowMoreItemClick(SearchableModule module) {
        if (moduleSearchResultFragment == null) {
            moduleSearchResultFragment = new ModuleSearchResultFragment();
        }
        // Later searches and action-bar hints now use this module.
        currentSearchableModule = module;
        moduleSearchResultFragment.setSearchableModule(module);
        String keyword = searchResultSummaryFragment.getKeyword();
        moduleSearchResultFragment.setKeyword(keyword);
        moduleSearchResultFragment.setBackStackManager(rceFragmentManager);
        rceFragmentManager.push(containerViewId, moduleSearchResultFragment, "moduleSearchResultFragment");
        onSearchStart(keyword);
        searchManager.searchByModule(module, keyword);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true keeps touches that no child handled from passing through to views
        // underneath.
        return true;
    }

    @Override
    public void onShowRootViewBackGround(boolean isShow) {
        Fragment topFragment = rceFragmentManager.top();
        // The background is only set while the summary page is on top and isShow is true; other
        // cases leave it as is.
        if (topFragment != null && topFragment == searchResultSummaryFragment && isShow) {
            searchFragmentContainer.setBackgroundResource(R.drawable.bg_ffffff_16);
        }
    }

    /**
     * Subclasses return false to hide the category strip and the portal content.
     */
    public boolean getIsSearchPortalVisible() {
        return true;
    }

    @Override
    public String searchHint() {
        return null;
    }

    /**
     * Must be called before onCreateView, because init copies this listener into the portal.
     */
    public void setSearchModuleSelectListener(OnSearchModuleSelectListener searchModuleSelectListener) {
        this.searchModuleSelectListener = searchModuleSelectListener;
    }

    public void setSearchHistoryClickListener(SearchHistoryFragment.OnSearchHistoryClickListener searchHistoryClickListener) {
        this.searchHistoryClickListener = searchHistoryClickListener;
    }

    /**
     * Builds the strip: an "all" entry with a null module, selected at first, followed by an entry
     * for each module of a recognised class in list order; modules of other classes get no entry.
     */
    private void intCategoryPager(List<SearchableModule> modules) {
        viewLine = rootView.findViewById(R.id.base_view_line);
        rvPager = (RecyclerView) rootView.findViewById(R.id.base_rv_pager);
        // Hidden with no profile, for visitors, or when the portal is not shown; otherwise
        // visible.
        if (staffInfo == null || staffInfo.getUserType() == UserType.VISITOR || !getIsSearchPortalVisible()) {
            rvPager.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        } else {
            rvPager.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        }
        rvPager.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds a 22dp gap to the right of each category item.
                outRect.set(0, 0, ScreenUtil.dip2px(getContext(), 22), 0);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvPager.setLayoutManager(layoutManager);
        List<PortalCategoryBean> list = new ArrayList<>();
        list.add(new PortalCategoryBean(null, R.drawable.rce_ic_utv_all, R.string.rce_search_all_category, true));
        for (SearchableModule module : modules) {
            if (module instanceof ConversationSearchModule) {
                list.add(new PortalCategoryBean(module, R.drawable.rce_ic_utv_conversation, R.string.rce_search_conversation_category, false));
            } else if (module instanceof StaffSearchModule) {
                list.add(new PortalCategoryBean(module, R.drawable.rce_ic_utv_contact, R.string.rce_search_friend_category, false));
            } else if (module instanceof GroupSearchModule) {
                list.add(new PortalCategoryBean(module, R.drawable.rce_ic_utv_group, R.string.rce_search_group_category, false));
            } else if (module instanceof WorkspaceAppSearchModule) {
                list.add(new PortalCategoryBean(module, R.drawable.qf_ic_workspace_app_search, R.string.qf_txt_workspace_app_title, false));
            } else if (module instanceof CloudDocSearchModule) {
                list.add(new PortalCategoryBean(module, R.drawable.qf_ic_cloud_doc_search_size, R.string.qf_txt_cloud_doc_title, false));
            } else if (module instanceof WeeklySearchModule) {
                list.add(new PortalCategoryBean(module, R.drawable.qf_ic_weekly_search_size, R.string.qf_txt_weekly_title, false));
            } else if (module instanceof DeleteStaffSearchModule) {
                list.add(new PortalCategoryBean(module, R.drawable.rce_ic_utv_delete_staff, R.string.rce_search_delete_staff_category, false));
            } else if (module instanceof AppSearchModule) {
                list.add(new PortalCategoryBean(module, R.drawable.qf_ic_app_search, R.string.rce_search_ps_category, false));
            } else if (module instanceof AppArticleSearchModule) {
                list.add(new PortalCategoryBean(module, R.drawable.qf_ic_article_search, R.string.rce_search_ps_article_category, false));
            }
        }
        adapter = new GridCategoryAdapter(rvPager, list);
        adapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<PortalCategoryBean>() {
            @Override
            public void onItemClick(View itemView, PortalCategoryBean item, int position) {
                // Reads from the same list the adapter shows, so position maps to the clicked
                // bean.
                PortalCategoryBean bean = list.get(position);
                if (bean != null) {
                    SearchableModule module = bean.getSearchableModule();
                    Log.d(TAG, "search: onItemClick: 切换modul: ");
                    // A click on the entry already in use is ignored, including "all" while no
                    // module is chosen.
                    if (module != userCheckedSearchModule) {
                        Log.d(TAG, "search: onItemClick: 切换module 变了:");
                        // Updates the selection highlight before the module switch and any search
                        // that follows.
                        onModuleSelectedBg(list, position, adapter);
                        setDefaultSearchModule(module, false);
                        onSelectModuleClick(itemView, module);
                    }
                }
            }
        });
        rvPager.setAdapter(adapter);
        adapter.setList(list);
    }

    /**
     * With a keyword already typed, the open result page is reset and the keyword searched again
     * under the new module; with no keyword, only the external listener hears of the choice.
     */
    private void onSelectModuleClick(View itemView, SearchableModule module) {
        String keyWord = searchManager.getCurrentKeyword();
        Log.d(TAG, "search:onSelectModuleClick: keyWord:" + keyWord);
        if (!TextUtils.isEmpty(keyWord)) {
            //切换类型时已有关键字，则按关键字和新类型重新搜索
            resetSearch();
            // Goes through onClickSearchHistory so the external history listener is also notified.
            onClickSearchHistory(keyWord);
        } else if (searchModuleSelectListener != null) {
            searchModuleSelectListener.onSearchModuleSelected(itemView, module);
        }
    }

    /**
     * Keeps exactly one entry selected, the one at position, and redraws the whole strip.
     */
    private void onModuleSelectedBg(List<PortalCategoryBean> list, int position, GridCategoryAdapter adapter) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(i == position ? true : false);
        }
        adapter.notifyDataSetChanged();
    }
}
