/*
 * Hosts the cloud message search UI as a stack of child fragments. init wraps the child fragment
 * manager in a BackStackManager, registers this fragment with the shared CloudSearchManager and
 * pushes a portal where the user picks a conversation, a time range and paging. search reads those
 * choices from the portal, pushes a result fragment when needed and posts a module search to the
 * manager. Manager callbacks are re-posted on this fragment's handler and forwarded to the last
 * top fragment that implemented CloudSearchListener. Back presses go to the top fragment first,
 * then pop the stack.
 */
package cn.rongcloud.searchx.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchHistoryFragment;
import cn.rongcloud.searchx.SearchResultSummaryFragment;
import cn.rongcloud.searchx.SearchResultSupportFragment;
import cn.rongcloud.searchx.SearchSupportActivity;
import cn.rongcloud.searchx.SearchSupportFragment;
import cn.rongcloud.searchx.SubSearchableModule;
import cn.rongcloud.searchx.common.ActionBarTitleProvider;
import cn.rongcloud.searchx.common.OnBackPressedListener;

import io.rong.imlib.model.Conversation;

import java.util.List;

/**
 * RCE云搜索管理器，负责搜索管理器的整体布局和导航工作。
 */


public abstract class BaseCloudSearchCenterFragment extends Fragment implements
    CloudSearchListener,
    SearchHistoryFragment.OnSearchHistoryClickListener,
    OnBackPressedListener,
    SearchSupportFragment, View.OnTouchListener {

  private static final String TAG = "BaseCloudSearchCenterFragment";

  /**
   * Wraps the child fragment manager; its top() decides how search, back handling and action-bar
   * updates behave.
   */
  private BackStackManager rceFragmentManager;
  private CloudSearchManager searchManager;
  /**
   * The module used for searches; it starts as a message search and gets the portal's filters each
   * time a search runs.
   */
  private CloudMessageSearchModule currentSearchableModule = new CloudMessageSearchModule();
  /**
   * Set on each back-stack change when the new top implements CloudSearchListener, otherwise left
   * as it was; all forwarded callbacks go here.
   */
  private CloudSearchListener searchListener;
  private CloudSearchPortalFragment searchPortalFragment;
  private SearchResultSummaryFragment searchResultSummaryFragment;
  private CloudModuleSearchResultFragment moduleSearchResultFragment;
  private SearchHistoryFragment.OnSearchHistoryClickListener searchHistoryClickListener;
  private OnCloudSearchModuleSelectListener searchModuleSelectListener;
  private List<CloudSearchableModule> modules;
  private int containerViewId;
  /**
   * Bound to the looper of the thread that creates the fragment; it defers the module search and
   * every forwarded callback.
   */
  private Handler handler = new Handler();

  private boolean isCreateGroup = false;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.rce_searchx_fragment_search_manager, container, false);
    init();
    view.setOnTouchListener(this);

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (searchManager != null) {
      // Removed while paused, so callbacks that arrive then are not forwarded.
      searchManager.removeSearchListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Compared by reference: only when the manager's module list is not this fragment's list
    // object are the modules set up again and this fragment registered again.
    if (searchManager != null && searchManager.getSearchableModules() != modules) {
      searchManager.setupSearch(getActivity(), modules);
      searchManager.addSearchListener(this);
    }
  }

  protected void init() {
    containerViewId = R.id.searchFragmentContainer;
    FragmentManager fragmentManager = getChildFragmentManager();
    rceFragmentManager = new BackStackManager(fragmentManager);
    // On each stack change the new top becomes the callback target, then either the portal's
    // default module is reset or the action bar is refreshed.
    rceFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener(){
      @Override
      public void onBackStackChanged () {
        Fragment f = rceFragmentManager.top();
        if (f instanceof  CloudSearchListener) {
          searchListener = (CloudSearchListener)f;
        }

        if (f instanceof CloudSearchPortalFragment) {
          ((CloudSearchPortalFragment)f).resetDefaultSearchModule();
        } else {
          updateActionBar();
        }
      }
    });
    searchManager = CloudSearchManager.getInstance();
    // Subclasses supply the list; it is kept for the reference check in onResume.
    modules = onResolveSearchableModules();
    searchManager.setupSearch(getActivity(), modules);
    searchManager.addSearchListener(this);

    // 创建搜索门户
    searchPortalFragment = new CloudSearchPortalFragment();
    // The portal gets only the single top-priority module, along with this fragment.
    searchPortalFragment.init(searchManager.getTopPriorityModules(1), this);
    searchPortalFragment.setSearchModuleSelectListener(searchModuleSelectListener);
    searchPortalFragment.setOnSearchHistoryClickListener(this);
    searchPortalFragment.setSearchPortalVisible(getIsSearchPortalVisible());
    searchPortalFragment.setDefaultSearchModule(currentSearchableModule);
    // Pushed first, so it sits under every result fragment pushed later.
    rceFragmentManager.push(containerViewId, searchPortalFragment, "cloud_portal");
  }

  @Override
  public void search(final String keyword) {

    // A null or empty keyword is ignored without any UI change.
    if (keyword == null || keyword.isEmpty()) {
      return;
    }

    if (currentSearchableModule == null) {
      currentSearchableModule = new CloudMessageSearchModule();
    }

    // The filters are copied into finals now, so the posted runnable uses these values even if the
    // portal changes before it runs.
    final String currentConversationTitle = searchPortalFragment.getCurrentConversationTitle();
    final Conversation.ConversationType currentConversationType = searchPortalFragment.getCurrentConversationType();
    final String currentTargetId = searchPortalFragment.getCurrentTargetId();
    final long currentStartTime = searchPortalFragment.getCurrentStartTime();
    final long currentEndTime = searchPortalFragment.getCurrentEndTime();
    final int pageNum = searchPortalFragment.getPageNum();
    final int pageSize = searchPortalFragment.getPageSize();

    // A target and a time range are both required; a missing one shows a toast and nothing is
    // pushed or searched. A start or end of 0 counts as unset.
    if(TextUtils.isEmpty(currentTargetId)){
      ToastUtil.showToast(R.string.qf_txt_select_user_or_group_first);
      return;
    }

    if(currentStartTime == 0 || currentEndTime == 0){
      ToastUtil.showToast(R.string.qf_txt_select_query_time_first);
      return;
    }

    // The top fragment picks the route: from the portal or history a new result fragment is
    // pushed, an existing result fragment just gets the new keyword, and any other top only gets
    // the search run.
    Fragment top = rceFragmentManager.top();

    if (top == searchPortalFragment) {
      moduleSearchResultFragment = new CloudModuleSearchResultFragment();
      moduleSearchResultFragment.setBackStackManager(rceFragmentManager);
      rceFragmentManager.push(containerViewId, moduleSearchResultFragment, "cloudModuleSearchResultFragment");
      moduleSearchResultFragment.setKeyword(keyword);
      moduleSearchResultFragment.setSearchableModule(currentSearchableModule);
    } else if (top instanceof SearchHistoryFragment) {
      moduleSearchResultFragment = new CloudModuleSearchResultFragment();
      moduleSearchResultFragment.setBackStackManager(rceFragmentManager);
      moduleSearchResultFragment.setSearchableModule(currentSearchableModule);
      rceFragmentManager.push(containerViewId, moduleSearchResultFragment, "cloudModuleSearchResultFragment");
      moduleSearchResultFragment.setKeyword(keyword);
    } else if (top instanceof SearchResultSupportFragment) {
      ((SearchResultSupportFragment) top).setKeyword(keyword);
    }

    // Deferred to a later handler message; the module's filters are set right before
    // searchByModule reads them.
    handler.post(new Runnable() {
      @Override
      public void run() {
        currentSearchableModule.setConversationTitle(currentConversationTitle);
        currentSearchableModule.setConversationType(currentConversationType);
        currentSearchableModule.setTargetId(currentTargetId);
        currentSearchableModule.setStartTime(currentStartTime);
        currentSearchableModule.setEndTime(currentEndTime);
        currentSearchableModule.setPageNum(pageNum);
        currentSearchableModule.setPageSize(pageSize);
        searchManager.searchByModule(currentSearchableModule, keyword);
      }
    });

    // The action bar is refreshed at once. onSearchStart posts its forward to the same handler
    // after the search runnable, so listeners hear of the start after the module search has begun.
    updateActionBar();
    onSearchStart(keyword);
  }

  @Override
  public void resetSearch() {
    Fragment top = rceFragmentManager.top();
    // The portal is skipped even if it is a listener; only another listener on top is reset.
    if (top != null && top != searchPortalFragment && top instanceof CloudSearchListener) {
      ((CloudSearchListener) top).onResetSearch();
    }
  }

  @Override
  public void onModuleSearchComplete(final CloudSearchableModule module, final String keyword, final List<?> result) {
    // Posting moves delivery to the handler's thread, and the listener is read when the runnable
    // runs, not when the callback arrives.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (searchListener != null) {
          searchListener.onModuleSearchComplete(module, keyword, result);
        }
      }
    });
  }

  @Override
  public void onSearchComplete(final String keyword) {
    handler.post(new Runnable() {
      @Override
      public void run() {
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

  @Override
  public void onStartSubSearch(CloudSearchableModule parent, CloudSearchableModule sub, String keyword) {

    // A sub-search starts at once (not posted) and its result fragment is pushed under a tag built
    // from both category names, e.g. "subA:B" for parent A and sub B.
    CloudModuleSearchResultFragment cloudModuleSearchResultFragment = new CloudModuleSearchResultFragment();
    cloudModuleSearchResultFragment.setSearchableModule(sub);
    searchManager.searchByModule(sub, keyword);

    String tag = "sub" + parent.getCategoryName(BaseApplication.getContext()) + ":" + sub.getCategoryName(BaseApplication.getContext());

    rceFragmentManager.push(containerViewId, cloudModuleSearchResultFragment, tag);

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
  public void onModuleSearchResultUpdate(final CloudSearchableModule module) {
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
  public void onModuleSearchResultRemoved(final CloudSearchableModule module, final Object removedResultItem) {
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
  public void onResetSearch() {
    // do nothing
  }

  @Override
  public boolean onBackPressed() {
    Fragment top = rceFragmentManager.top();
    // The top fragment gets the first chance; if it does not consume the press, one entry is
    // popped. False comes back only when neither the top nor pop handled it.
    boolean consumed = false;
    if (top != null && top instanceof OnBackPressedListener) {
      consumed = ((OnBackPressedListener) top).onBackPressed();
    }
    return consumed || rceFragmentManager.pop();
  }

  @Override
  public boolean onBackClick() {
    // Same order as onBackPressed, but the top's onBackClick is asked instead.
    Fragment top = rceFragmentManager.top();
    boolean consumed = false;
    if (top != null && top instanceof OnBackPressedListener) {
      consumed = ((OnBackPressedListener) top).onBackClick();
    }
    return consumed || rceFragmentManager.pop();
  }

  /**
   * Returns the modules the shared manager should search; called from init.
   */
  protected abstract List<CloudSearchableModule> onResolveSearchableModules();

  protected CloudSearchableModule onResolveDefaultSearchModule() {
    return null;
  }

  /**
   * Derives the bar state from the top fragment. A result fragment for a SubSearchableModule hides
   * the bar and shows that module's title. Other result fragments and summaries show the bar with
   * their keyword. History and the portal show the bar and ask for a title refresh. Any other
   * fragment hides the bar and may supply its own title. The hint comes from the current module
   * when one is set.
   */
  private void updateActionBar() {
    Fragment top = rceFragmentManager.top();

    String hint = null;
    boolean showSearchBar = true;
    String title = null;
    String keyword = null;
    boolean shouldUpdateTitle = false;

    if (top instanceof CloudModuleSearchResultFragment) {
      CloudModuleSearchResultFragment fragment = (CloudModuleSearchResultFragment) top;
      if (fragment.getSearchableModule() instanceof SubSearchableModule) {
        SubSearchableModule searchableModule = (SubSearchableModule) fragment.getSearchableModule();
        showSearchBar = false;
        title = searchableModule.getTitle();
      } else {
        keyword = ((SearchResultSupportFragment) top).getKeyword();
        title = null;
      }
    } else if (top instanceof SearchResultSummaryFragment) {
      keyword = ((SearchResultSupportFragment) top).getKeyword();
      showSearchBar = true;
    } else if (top instanceof SearchHistoryFragment || top instanceof CloudSearchPortalFragment) {
      showSearchBar = true;
      shouldUpdateTitle = true;
    } else if (top != null) {
      // Other
      showSearchBar = false;
      if (top instanceof ActionBarTitleProvider) {
        title = ((ActionBarTitleProvider) top).getTitle();
      }
    } else {
      // Empty stack: the bar is shown and a title refresh is requested.
      shouldUpdateTitle = true;
      title = null;
      showSearchBar = true;
    }
    if (currentSearchableModule != null) {
      hint = currentSearchableModule.getHint(BaseApplication.getContext());
    }

    FragmentActivity activity = getActivity();

    // Nothing is updated unless the host activity is a SearchSupportActivity.
    if (activity instanceof SearchSupportActivity) {
      ((SearchSupportActivity) activity).updateActionBar(showSearchBar, keyword, hint, title, shouldUpdateTitle);
    }
  }

  /**
   * Shows the search bar with the module's hint (empty for null), no keyword or title, and no
   * title refresh.
   */
  void setDefaultSearchModule(CloudSearchableModule module) {
    String hint = module == null ? "" : module.getHint(BaseApplication.getContext());
    FragmentActivity activity = getActivity();
    if (activity instanceof SearchSupportActivity) {
      ((SearchSupportActivity) activity).updateActionBar(true, null, hint, null, false);
    }
  }

  @Override
  public void onClickSearchHistory(String keyword) {
    // The search runs first, then the outside history listener gets the same keyword.
    search(keyword);
    if (searchHistoryClickListener != null) {
      searchHistoryClickListener.onClickSearchHistory(keyword);
    }
  }

  public void setSearchModuleSelectListener(OnCloudSearchModuleSelectListener searchModuleSelectListener) {
    this.searchModuleSelectListener = searchModuleSelectListener;
  }

  public void setSearchHistoryClickListener(SearchHistoryFragment.OnSearchHistoryClickListener searchHistoryClickListener) {
    this.searchHistoryClickListener = searchHistoryClickListener;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the portal's listeners and shuts down the manager's search once the view is gone;
    // onPause has already removed this fragment as a listener.
    if (searchPortalFragment != null) {
      searchPortalFragment.setSearchModuleSelectListener(null);
      searchPortalFragment.setOnSearchHistoryClickListener(null);
    }
    if (searchManager != null) {
      searchManager.shutdownSearch();
    }
  }

  /**
   * Read once in init to set the portal's visibility; subclasses can override it.
   */
  public boolean getIsSearchPortalVisible() {
    return true;
  }

  @Override
  public String searchHint() {
    return null;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // 拦截触摸事件，避免事件穿透到下层视图
    return true;
  }
}
