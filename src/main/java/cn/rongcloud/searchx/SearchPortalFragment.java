/*
 * Shows the default search page: once init has supplied the primary modules and the owning search
 * center, the fragment inflates a portal layout and places one SearchHistoryFragment child into
 * its container. That child calls back through onShowBackground to switch the container's white
 * background on or off. History clicks are passed on to whichever listener was set before the view
 * was built. The setters store the default module and the selection listener.
 * resetDefaultSearchModule clears the module here and on the search center, so init must run
 * before it.
 */
package cn.rongcloud.searchx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.search.newSearch.ConversationMessageSearchModule;
import cn.rongcloud.searchx.common.OnSearchModuleSelectListener;
import cn.rongcloud.searchx.modules.ConversationSearchModule;
import cn.rongcloud.searchx.portal.GridCategoryAdapter;
import cn.rongcloud.searchx.portal.GridCategoryIndicator;
import cn.rongcloud.searchx.portal.PortalCategoryBean;

import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;

import java.util.List;

/**
 * 默认检索页面 Fragment
 */
public class SearchPortalFragment extends Fragment
    implements SearchHistoryFragment.OnSearchHistoryBackgroundListener, View.OnTouchListener {
    private View view, searchPortalRootView;
    private FrameLayout contentContainer;
    private BaseSearchCenterFragment searchManagerFragment;
    private StaffInfo staffInfo;
    private GridCategoryIndicator gridCategoryIndicator;
    private final String TAG = "SearchPortalFragment";
    private RecyclerView rvPager;
    private GridCategoryAdapter adapter;
    private OnSearchModuleSelectListener searchModuleSelectListener;
    private boolean categoryVisible;
    private SearchableModule defaultSearchModule;
    private List<SearchableModule> primarySearchModules;
    private final int DEFAULT_ROW_COUNT = 2; // 网格布局行数
    private final int DEFAULT_COLUMNS_COUNT = 4; // 网格布局列数
    private SearchHistoryFragment.OnSearchHistoryClickListener onSearchHistoryClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the current user's staff info from the shared cache once, when the fragment is
        // created.
        this.staffInfo = CacheTask.getInstance().getMyStaffInfo();
    }

    @Nullable
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.rce_searchx_fragment_portal, container, false);
        // The fragment is the touch listener for its own root, and onTouch consumes every event
        // that reaches it.
        view.setOnTouchListener(this);
        initView(view);
        return view;
    }
/**
 * 初始化
 */
    public void init(
        List<SearchableModule> primarySearchModules, BaseSearchCenterFragment searchManagerFragment) {
        // Must be called before onCreateView, because initView skips all setup while
        // primarySearchModules is still null.
        this.searchManagerFragment = searchManagerFragment;
        this.primarySearchModules = primarySearchModules;
    }
/**
 * 设置显示
 */
    public void setSearchPortalVisible(boolean show) {
        this.categoryVisible = show;
    }
    /**
     * 设置默认检索模块
     */
    public void setDefaultSearchModule(SearchableModule searchableModule) {
        defaultSearchModule = searchableModule;
    }

    public void setSearchModuleSelectListener(OnSearchModuleSelectListener listener) {
        this.searchModuleSelectListener = listener;
    }
    /**
     * 重置默认检索模块
     */
    public void resetDefaultSearchModule() {
        defaultSearchModule = null;
        // Throws a NullPointerException if init has not supplied searchManagerFragment yet.
        searchManagerFragment.setDefaultSearchModule(null, true);
    }

    private void onSelectModuleClick(View view) {
        if (searchModuleSelectListener != null) {
            // Passes the current default module, which is null after a reset or if none was set.
            searchModuleSelectListener.onSearchModuleSelected(view, defaultSearchModule);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Must be set before onCreateView, because initView hands the listener to the child at that
     * point. A later call does not reach an already attached child.
     */
    public void setOnSearchHistoryClickListener(SearchHistoryFragment.OnSearchHistoryClickListener listener) {
        onSearchHistoryClickListener = listener;
    }

    private void initView(View view) {
        // Without init, no child is attached and both view fields stay null, so onShowBackground
        // then does nothing.
        if (primarySearchModules == null) return;
        searchPortalRootView = view.findViewById(R.id.search_portal_root);
        contentContainer = (FrameLayout)view.findViewById(R.id.container);

        // After recreation, the child manager may already hold a history fragment in the
        // container. Reusing it avoids stacking a second copy.
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.container);
        SearchHistoryFragment fragment = existing instanceof SearchHistoryFragment
                ? (SearchHistoryFragment) existing : new SearchHistoryFragment();
        // Both listeners are set on the reused instance as well as on a new one.
        fragment.setOnSearchHistoryClickListener(onSearchHistoryClickListener);
        fragment.setOnSearchHistoryBackgroundListener(this);

        if (fragment != existing) {
            // The child is added only when it is newly made. Allowing state loss lets the add go
            // through even after the state has been saved.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commitAllowingStateLoss();
        }
    }



    /**
     * Marks only the bean at index requestId as selected. For example, with four beans and
     * requestId 2, only the third bean is selected. An id outside the range clears them all.
     */
    private void onModuleSelectedBg(List<PortalCategoryBean> categoryBeans, int requestId, GridCategoryAdapter adapter) {
        for (int i = 0; i < categoryBeans.size(); i++) {
            categoryBeans.get(i).setSelected(i == requestId);
        }
        adapter.notifyDataSetChanged();
    }

    // 判断是否存在 会话和消息检索模块
    private boolean hasConversationModule() {
        // Checks the modules registered globally with SearchManager, not primarySearchModules.
        List<SearchableModule> modules = SearchManager.getInstance().getSearchableModules();
        if (modules != null && modules.size() > 0) {
            for (SearchableModule module : modules) {
                if (module instanceof ConversationSearchModule
                        || module instanceof ConversationMessageSearchModule) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null) {
            // Removes the fragment as listener so the old view no longer refers to it.
            view.setOnTouchListener(null);
        }
    }

    @Override
    public void onShowBackground(boolean show) {
        // The root is checked as a sign that initView ran, since contentContainer is assigned at
        // the same time.
        if (searchPortalRootView != null) {
            if (show) {
                contentContainer.setBackgroundResource(R.drawable.bg_ffffff_16);
            } else {
                contentContainer.setBackground(null);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch on the portal root.
            return true;
    }
}
