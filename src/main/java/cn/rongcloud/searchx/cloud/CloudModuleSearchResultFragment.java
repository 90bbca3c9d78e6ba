/*
 * Shows the results of one cloud-searchable module in a RecyclerView and supports paging, picking
 * and back handling. The fragment owns the results list, and the module decides view types,
 * counts, holders, binding and clicks; the SearchResultAdapter is built with this fragment as its
 * data source. CloudSearchListener callbacks drive the list: onSearchStart shows the loading
 * dialog and clears, onModuleSearchComplete installs the new list, works out hasMore and updates
 * the category and empty views. Scrolling to the end while hasMore is true asks the module for the
 * next page. setSearchableModule must be called before the view is created or bound, because most
 * methods dereference the module.
 */
package cn.rongcloud.searchx.cloud;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.search.newSearch.MessageSearchModule;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchResultAdapter;
import cn.rongcloud.searchx.SearchResultSupportFragment;
import cn.rongcloud.searchx.common.OnBackPressedListener;
import cn.rongcloud.searchx.common.StyledTextView;
import cn.rongcloud.searchx.modules.ConversationSearchModule;
import cn.rongcloud.searchx.viewHolder.BaseSearchResultViewHolder;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.widget.LoadingDialog;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class CloudModuleSearchResultFragment extends Fragment implements SearchResultSupportFragment, CloudSearchListener, View.OnTouchListener, PickManager.OnCheckStatusUpdateListener, OnBackPressedListener, UserDataCacheManager.UserDataObserver
{
    /**
     * Replaced by the list handed to onModuleSearchComplete rather than appended to. hasMore
     * compares its size with the module's total, so it is treated as holding every result received
     * so far.
     */
    private List results = new ArrayList();
    private LinearLayout searchResultPanel;
    private StyledTextView textViewEmpty;
    private TextView categoryTextView;
    private BackStackManager backStackManager;

    private SearchResultAdapter searchResultAdapter;
    private String keyword;
    private String categoryName = null;
    private View emptyLayout;
    private CloudSearchableModule searchableModule;
    /**
     * Updated by onScrolled; both the load-more check and onCheckStatusUpdate compare it against
     * getItemCount().
     */
    private int lastVisibleItem = 0;
    /**
     * The default view types handed to the module's getItemViewType: normalType for ordinary rows,
     * footType for the last position.
     */
    private int normalType = 0;
    private int footType = 1;
    /**
     * Set only when a completed search returns a non-empty list, so an empty result keeps the
     * previous value.
     */
    private boolean hasMore = false;
    /**
     * Copied from the footer holder each time it is bound; when true, paging also starts when the
     * second-to-last position is the last visible one.
     */
    private boolean fadeTips = false;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;

    private LoadingDialog mDialog = null;
    /**
     * Blocks repeated page requests while one is in flight; set after a page search is issued and
     * cleared in onModuleSearchComplete.
     */
    private boolean mIsLoading = false;

    /**
     * Makes the next footer bind a no-op once, so a refresh caused by a pick change does not
     * re-read fadeTips or rebind the footer.
     */
    private boolean isNotifyByCheck = false;

    /**
     * Results are cleared only when a different module instance is set, so setting the same module
     * again keeps the current list.
     */
    public void setSearchableModule(CloudSearchableModule searchableModule) {
        if (this.searchableModule != searchableModule) {
            if (results != null) {
                results.clear();
            }
        }
        this.searchableModule = searchableModule;
    }

    public CloudSearchableModule getSearchableModule() {
        return this.searchableModule;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the two registrations made in onCreateView, so the cache manager and PickManager
        // stop calling back into a fragment without views.
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered here and removed in onDestroyView, so observer callbacks only arrive while
        // the view hierarchy exists.
        UserDataCacheManager.getInstance().addUserDataObserver(this);
        View view = inflater.inflate(R.layout.rce_contact_searchx_fragment_module_search_result, container, false);
        searchResultPanel = (LinearLayout) view.findViewById(R.id.search_result_panel);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        closeDefaultAnimator(recyclerView);
        categoryTextView = (TextView) view.findViewById(R.id.tv_title);
        emptyLayout = view.findViewById(R.id.emptyLayout);
        textViewEmpty = (StyledTextView) view.findViewById(R.id.text_empty);
        searchResultAdapter = new SearchResultAdapter(this);
        recyclerView.setAdapter(searchResultAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (hasMore) {
                    // Example with 20 rows: lastVisibleItem 19 gives 19 + 1 == 20 and loads the
                    // next page once scrolling stops; with fadeTips, lastVisibleItem 18 also
                    // matches because 18 + 2 == 20.
                    if (!mIsLoading && newState == RecyclerView.SCROLL_STATE_IDLE && ((lastVisibleItem + 1) == getItemCount() || (fadeTips && (lastVisibleItem + 2) == getItemCount()))) {
                        // The offset is advanced before the search, so the request uses the next
                        // page with the module's stored search word.
                        searchableModule.changeOffset();
                        searchableModule.search(searchableModule.getSearchWord());
                        mIsLoading = true;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            }
        });
        // onTouch always returns true, so touches on the fragment's root are consumed and do not
        // reach views underneath.
        view.setOnTouchListener(this);
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
        mDialog = LoadingDialog.create(getActivity());
        return view;
    }

    /**
     * Sets every animation duration to zero and turns off change animations, so the frequent
     * notifyDataSetChanged calls redraw rows in place without cross-fades. The cast relies on the
     * animator being a SimpleItemAnimator, which holds for RecyclerView's default animator.
     */
    public void closeDefaultAnimator(RecyclerView recyclerView) {
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type passed in is whatever getItemViewType returned, so the module maps its own
        // types and the layout ids chosen there to holders.
        return searchableModule.onCreateViewHolder(parent, viewType, results);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A footer bind reads the current fadeTips and passes null data with hasMore, letting the
        // module show or hide its "load more" state.
        if (holder instanceof FootViewHolder) {
            if (isNotifyByCheck) {
                isNotifyByCheck = false;
                return;
            }
            fadeTips = ((FootViewHolder) holder).isFadeTips();
            searchableModule.onBindViewHolder(holder, null, hasMore);
        } else {
            BaseSearchResultViewHolder viewHolder = (BaseSearchResultViewHolder) holder;
            // The module binds the row first, and click handlers are attached only when it reports
            // the item as clickable.
            searchableModule.onBindViewHolder(viewHolder, results.get(position), hasMore);
            if (!searchableModule.enableItemClick(results.get(position))) {
                return;
            }
            // Captured once so the click handlers act on the item that was bound at this position.
            final Object object = results.get(position);
            viewHolder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchableModule.onItemClick(getActivity(), backStackManager, object);
                }
            });
            viewHolder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    searchableModule.onItemLongClick(getActivity(), object);
                    return true;
                }
            });
        }
    }

    public void setBackStackManager(BackStackManager backStackManager) {
        this.backStackManager = backStackManager;
    }


    @Override
    public int getItemViewType(int position) {
        // The last position defaults to footType and all others to normalType with their item. For
        // message and conversation modules, a cloud-search label in the last slot gets the
        // matching layout id as its type instead. For other modules the last position passes a
        // null item.
        int type = normalType;
        Object object = null;
        if (position == getItemCount() - 1) {
            type = footType;
            if (searchableModule instanceof MessageSearchModule) {
                object = results.get(position);
                if (searchableModule.isCloudSearchLable(object)) {
                    type = R.layout.rce_searchx_item_cloud_with_message;
                }
            } else if (searchableModule instanceof ConversationSearchModule) {
                object = results.get(position);
                if (searchableModule.isCloudSearchLable(object)) {
                    type = R.layout.rce_searchx_item_cloud;
                }
            }
        } else {
            object = results.get(position);
        }
        return searchableModule.getItemViewType(object, type);
    }

    @Override
    public int getItemCount() {
        // The count comes from the module and may differ from results.size(), which is why the
        // last position is handled as a footer or label row.
        return searchableModule.getItemCount(results);
    }

    /**
     * 设置当前页搜索的关键字
     *
     * @param word
     */
    @Override
    public void setKeyword(String word) {
        this.keyword = word;
    }

    @Override
    public String getKeyword() {
        return this.keyword;
    }

    @Override
    public void onSearchStart(String word) {
        // Shows the dialog and empties the list before any results arrive, so old rows are not
        // shown with the new keyword.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
        if (recyclerView != null) {
            recyclerView.removeAllViews();
        }
        if (results != null) {
            results.clear();
        }
        if (searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResetSearch() {
        if (recyclerView != null) {
            recyclerView.removeAllViews();
        }
        if (searchResultPanel != null) {
            searchResultPanel.setVisibility(View.GONE);
        }
        if (results != null) {
            results.clear();
        }
        if (searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
        // Hides the empty view and, through updateCategory(null), the category title, then rewinds
        // paging so the next search starts at the first page.
        emptyLayout.setVisibility(View.GONE);
        updateCategory(null);
        searchableModule.resetOffset();
    }


    @Override
    public void onModuleSearchComplete(CloudSearchableModule module, String word, final List set) {
        // Loading state and the dialog are cleared before the checks below, so a callback arriving
        // for another module or after detach still ends the loading indicator.
        mIsLoading = false;
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (isAdded() == false) {
            return;
        }
        if (searchableModule != module) {
            return;
        }
        if (set != null) {
            results = set;
        }
        if (results.size() > 0) {
            // A trailing cloud-search label is not counted as a result. Example with total 30: 31
            // rows ending in a label gives 31 == 30 + 1, so hasMore is false; 21 rows ending in a
            // label gives 21 != 31, so hasMore is true.
            if (module.isCloudSearchLable(results.get(results.size() - 1))) {
                hasMore = results.size() != (module.getTotalSearchResultCount(set) + 1);
            } else {
                hasMore = results.size() != module.getTotalSearchResultCount(set);
            }
        }
        this.categoryName = module.getCategoryName(BaseApplication.getContext());
        updateCategory(categoryName);
        updateEmptyView(word, module);
        // The adapter is notified only for a non-empty set; for an empty or null set only the
        // category and empty views are updated.
        if (set != null && set.size() > 0) {
            if (searchResultAdapter != null) {
                searchResultAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAllModulesSearchComplete(final String word) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (isAdded() == false) {
            return;
        }
    }

    /**
     * 更新分类条目的显示
     */
    private void updateCategory(String label) {
        // The count comes from the module, not from results.size(). The title is hidden when the
        // label is empty or there are no results; otherwise it is formatted from the label and
        // that count.
        int count = searchableModule.getTotalSearchResultCount(results);
        if (TextUtils.isEmpty(label) || results == null || results.size() == 0) {
            categoryTextView.setVisibility(View.GONE);
            return;
        } else {
            categoryTextView.setVisibility(View.VISIBLE);
        }

        Log.d("1213", "12135555updateCategory: " + label);
        categoryTextView.setText(getString(R.string.rce_search_category_label, label, count));
    }

    /**
     * 设置空页面信息
     *
     * @param word
     * @param module
     */
    private void updateEmptyView(String word, CloudSearchableModule module) {
        // For an empty list the message is built around the keyword, and the span from its first
        // index to index plus length is styled. The results panel and category title are hidden.
        // Otherwise the panel is shown and the title is refreshed.
        if (results != null && results.isEmpty()) {
            String emptyText = String.format(getString(R.string.rce_search_no_result_previous_empty), word);
            int start = emptyText.indexOf(word);
            textViewEmpty.setTextAndStyle(emptyText, start, start + word.length());
            emptyLayout.setVisibility(View.VISIBLE);
            searchResultPanel.setVisibility(View.GONE);
            categoryTextView.setVisibility(View.GONE);
            return;
        } else {
            emptyLayout.setVisibility(View.GONE);
            searchResultPanel.setVisibility(View.VISIBLE);
        }
        updateCategory(categoryName);
    }

    @Override
    public void onModuleSearchResultUpdate(CloudSearchableModule module) {
        if (isAdded() == false) {
            return;
        }
        if (searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onModuleSearchResultRemoved(CloudSearchableModule module, Object removed) {
        if (isAdded() == false) {
            return;
        }
        // Finds the first element equal to the removed object and deletes only that position, so
        // the adapter animates a single removal. With no match nothing changes.
        int pos = -1;
        for (int i = 0; i < results.size(); i++) {
            if (removed.equals(results.get(i))) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            results.remove(pos);
            searchResultAdapter.notifyItemRemoved(pos);
        }
    }

    @Override
    public void onStartSubSearch(CloudSearchableModule fromModule, CloudSearchableModule toModule, String keyword) {

    }

    @Override
    public void onSearchComplete(String word) {
        if (isAdded() == false) {
            return;
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rebinds all rows when the page becomes visible, so pick or cache changes made while it
        // was hidden show up.
        if (isVisibleToUser) {
            if (searchResultAdapter != null) {
                searchResultAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    //--------------------------------------------- 多选 回调
    @Override
    public void onCheckStatusUpdate(final String listener) {
        // notifyDataSetChanged only schedules a rebind for the next layout pass, so setting the
        // flag afterwards still reaches the footer bind when the last row is on screen.
        if (searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
        if ((lastVisibleItem + 1) == getItemCount()) {
            isNotifyByCheck = true;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Cancels the running search, rewinds paging and clears the list, then returns false to
        // tell the caller the back press was not consumed.
        CloudSearchManager.getInstance().cancelSearch();
        searchableModule.resetOffset();
        if (recyclerView != null) {
            recyclerView.removeAllViews();
        }
        if (results != null) {
            results.clear();
        }
        if (searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        return false;
    }

    @Override
    public boolean onBackClick() {
        // Same teardown as onBackPressed, for the on-screen back button.
        CloudSearchManager.getInstance().cancelSearch();
        searchableModule.resetOffset();
        if (recyclerView != null) {
            recyclerView.removeAllViews();
        }
        if (results != null) {
            results.clear();
        }
        if (searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        return false;
    }

    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {
        // Adapter notifications are posted to the UI thread, so these cache callbacks can arrive
        // from any thread.
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                searchResultAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                searchResultAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo) {

    }

    @Override
    public void onUserUpdate(UserInfo userInfo) {

    }

    @Override
    public void onGroupUpdate(Group group) {

    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {

    }
}
