/*
 * Shows the results of one SearchableModule in a RecyclerView and keeps the list, title, empty
 * view and loading dialog in step with that module's searches. The SearchResultAdapter built with
 * this fragment asks it for counts, view types and bindings, and the fragment passes each of these
 * on to the module together with the shared results list. Scrolling to the end while hasMore is
 * set and no page is loading calls changeOffset and then search. onModuleSearchComplete then
 * replaces results, works out hasMore and refreshes the view. The user-data and pick-status
 * observers are registered in onCreateView and removed in onDestroyView, and they refresh the list
 * while the view exists.
 */
package cn.rongcloud.searchx;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import cn.rongcloud.common.util.SpanUtils;
import cn.rongcloud.contact.R;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.search.newSearch.MessageSearchModule;
import cn.rongcloud.searchx.common.OnBackPressedListener;
import cn.rongcloud.searchx.common.StyledTextView;
import cn.rongcloud.searchx.modules.ConversationSearchModule;
import cn.rongcloud.searchx.viewHolder.BaseSearchResultViewHolder;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.widget.LoadingDialog;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ModuleSearchResultFragment extends Fragment
        implements SearchResultSupportFragment,
                SearchListener,
                View.OnTouchListener,
                PickManager.OnCheckStatusUpdateListener,
                OnBackPressedListener,
                UserDataCacheManager.UserDataObserver {
    private final String TAG = "ModuleSearchResultFragment";

    /**
     * Supplies the row layouts, bindings, click handling, counts and paging offset for this
     * fragment.
     */
    private SearchableModule searchableModule;

    /**
     * onModuleSearchComplete swaps in the list it receives, so later clear() calls empty that same
     * list object.
     */
    private List results = new ArrayList();

    private SearchResultAdapter searchResultAdapter;
    private RecyclerView recyclerView;

    private View emptyLayout;
    private FrameLayout searchResultRootView;
    private LinearLayout searchResultPanel;
    private StyledTextView textViewEmpty;

    private TextView categoryTextView;

    private String keyword;
    private String categoryName = null;

    // records the biggest item no.
    private int lastVisibleItem = 0;

    /**
     * Default view type, used unless the last row is a cloud-search label or the module chooses
     * another.
     */
    private int normalType = 0;

    /**
     * Only logged; footer types come from the module's getItemViewType.
     */
    private int footType = 1;

    /**
     * Copied from getTag() in onAttach and set to "" on the first module completion, so the "sub"
     * check in onStart can only show the dialog before any result arrives.
     */
    private String fragmentTag;

    private LinearLayoutManager mLayoutManager;

    private BackStackManager backStackManager;
    /**
     * Set in onModuleSearchComplete; it gates the load-more check in the scroll listener and is
     * handed to the module on each bind.
     */
    private boolean hasMore = false;
    /**
     * Read from the footer holder on each footer bind; when true, load-more also fires with the
     * second-to-last row as the last visible one.
     */
    private boolean fadeTips = false;

    private LoadingDialog mDialog = null;

    /**
     * True from a load-more request until onModuleSearchComplete, so a second page is not
     * requested while one is pending.
     */
    private boolean mIsLoading = false;

    /**
     * One-shot flag set by onCheckStatusUpdate when the footer is on screen; the footer's next
     * bind clears it and returns early.
     */
    private boolean isNotifyByCheck = false;

    public void setSearchableModule(SearchableModule module) {
        // Rows from the previous module are dropped so the new module never binds items it did not
        // produce; setting the same module keeps the list.
        if (this.searchableModule != module && results != null) {
            results.clear();
        }
        this.searchableModule = module;
    }

    public SearchableModule getSearchableModule() {
        return searchableModule;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registrations in onCreateView, which run again each time the view is
        // recreated.
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removed again in onDestroyView; onStaffUpdate and onGroupInfoUpdate refresh the adapter
        // while registered.
        UserDataCacheManager.getInstance().addUserDataObserver(this);
        View view =
                inflater.inflate(
                        R.layout.rce_contact_searchx_fragment_module_search_result,
                        container,
                        false);
        searchResultRootView = view.findViewById(R.id.module_search_result_container);
        searchResultPanel = view.findViewById(R.id.search_result_panel);
        recyclerView = view.findViewById(R.id.recyclerView);
        // Turns off item animations so the frequent notifyDataSetChanged calls redraw rows in
        // place.
        closeDefaultAnimator(recyclerView);
        categoryTextView = view.findViewById(R.id.tv_title);
        emptyLayout = view.findViewById(R.id.emptyLayout);

        textViewEmpty = view.findViewById(R.id.text_empty);
        // The adapter gets its counts, types and bindings from this fragment through the
        // SearchResultAdapter constructor.
        searchResultAdapter = new SearchResultAdapter(this);
        recyclerView.setAdapter(searchResultAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Load-more fires once scrolling stops at the end: with getItemCount() at
                        // 21, a last visible position of 20 triggers it, and when fadeTips is set
                        // position 19 also does.
                        if (hasMore
                                && !mIsLoading
                                && (newState == RecyclerView.SCROLL_STATE_IDLE)
                                && (lastVisibleItem + 1 == getItemCount()
                                        || (fadeTips && lastVisibleItem + 2 == getItemCount()))) {

                            // Moves the module to the next page before search runs, so the request
                            // does not repeat the page already shown.
                            searchableModule.changeOffset();

                            searchableModule.search(searchableModule.getSearchWord());
                            mIsLoading = true;
                        }
                    }

                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Kept current on every scroll so the idle check and onCheckStatusUpdate
                        // can tell whether the last row is on screen.
                        lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                    }
                });
        // onTouch returns true, so this root view consumes touches that reach it instead of
        // passing them on.
        view.setOnTouchListener(this);

        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);

        // A dialog from an earlier view is dismissed before a new one is created for the current
        // activity.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = LoadingDialog.create(getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the view is rebuilt while results are still held, they are shown again without a
        // new search.
        bindResultsToViewIfNeeded();
    }

    private void bindResultsToViewIfNeeded() {
        // Nothing to bind until the adapter, the module and a non-empty result list all exist.
        if (searchResultAdapter == null || searchableModule == null) return;
        if (results == null || results.isEmpty()) return;

        categoryName = searchableModule.getCategoryName(BaseApplication.getContext());
        updateCategory(categoryName);
        updateEmptyView(keyword, searchableModule);
        searchResultAdapter.notifyDataSetChanged();
        Log.d(
                TAG,
                "bindResultsToViewIfNeeded: size="
                        + results.size()
                        + " module="
                        + categoryName
                        + " tag="
                        + fragmentTag);
    }

    /**
     * Zeroes every animation duration and turns off change animations; the cast needs the item
     * animator to be a SimpleItemAnimator, which RecyclerView's default animator is.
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
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        // The module builds the holder and is given the whole result list to decide on it.
        return searchableModule.onCreateViewHolder(parent, viewType, results);
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position) {

        Log.d(TAG, "search:onBindViewHolder: 绑定数据：" + results.size());

        // Footer rows are bound with a null item and only the hasMore state; every other holder
        // must be a BaseSearchResultViewHolder.
        if (holder instanceof FootViewHolder) {
            Log.d(TAG, "search:onBindViewHolder: 绑定数据FootViewHolder: ");
            // Skips exactly one footer bind after a pick-status refresh, so fadeTips and the
            // footer state are kept as they were.
            if (isNotifyByCheck) {
                isNotifyByCheck = false;
                return;
            }
            fadeTips = ((FootViewHolder) holder).isFadeTips();
            searchableModule.onBindViewHolder(holder, null, hasMore);
        } else {
            Log.d(TAG, "search:onBindViewHolder: 绑定数据,不是FootViewHolder: ");
            BaseSearchResultViewHolder resultViewHolder = (BaseSearchResultViewHolder) holder;
            // The module binds the row before the fragment decides whether to attach listeners to
            // it.
            searchableModule.onBindViewHolder(resultViewHolder, results.get(position), hasMore);
            // Rows the module marks as not clickable have their click and long-click listeners
            // cleared.
            if (!searchableModule.enableItemClick(results.get(position))) {
                resultViewHolder.getItemView().setOnClickListener(null);
                resultViewHolder.getItemView().setOnLongClickListener(null);
                return;
            }
            // The item is captured at bind time, so the click and long-click refer to the row as
            // it was bound.
            final Object item = results.get(position);
            resultViewHolder
                    .getItemView()
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // backStackManager is passed as set by setBackStackManager and
                                    // may still be null if that was never called.
                                    searchableModule.onItemClick(
                                            ModuleSearchResultFragment.this.getActivity(),
                                            backStackManager,
                                            item);
                                }
                            });
            resultViewHolder
                    .getItemView()
                    .setOnLongClickListener(
                            new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // 长按处理
                                    searchableModule.onItemLongClick(
                                            ModuleSearchResultFragment.this.getActivity(),
                                            item);
                                    // Returning true consumes the long press, so no click follows
                                    // it.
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
        // Starts from normalType; only the last position can change it here, and the module's
        // getItemViewType has the final word.
        int viewType = normalType;
        Object itemData;

        Log.d(TAG, "search:getItemViewType:搜索结果: " + getItemCount());
        if (position == getItemCount() - 1) {
            Log.d(TAG, "search:getItemViewType:搜索结果最后一个: " + footType);
            // For message and conversation modules a cloud-search label in the last row gets its
            // own layout id as the view type.
            if (searchableModule instanceof MessageSearchModule) {
                itemData = results.get(position);
                if (searchableModule.isCloudSearchLable(itemData)) {
                    viewType = R.layout.rce_searchx_item_cloud_with_message;
                }
            } else if (searchableModule instanceof ConversationSearchModule) {
                itemData = results.get(position);
                if (searchableModule.isCloudSearchLable(itemData)) {
                    viewType = R.layout.rce_searchx_item_cloud;
                }
            } else {
                itemData = results.get(position);
                viewType = normalType;
            }
        } else {
            itemData = results.get(position);
        }
        // The module receives the item and the proposed type and returns the type actually used.
        viewType = searchableModule.getItemViewType(itemData, viewType);
        return viewType;
    }

    @Override
    public int getItemCount() {
        // The count comes from the module given the list, not from results.size(); it is 0 until a
        // module is set.
        if (searchableModule != null)
            return searchableModule.getItemCount(results);
        else return 0;
    }

    @Override
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public String getKeyword() {
        return keyword;
    }

    @Override
    public void onSearchStart(String keyword) {

        // Shows the loading dialog only while attached and not already showing, and then clears
        // the previous rows.
        if (mDialog != null && !mDialog.isShowing() && isAdded()) {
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // Records the tag this fragment was added with, which onStart uses to decide on the
        // dialog.
        fragmentTag = getTag();
    }

    @Override
    public void onStart() {
        super.onStart();
        // For fragments tagged "sub..." that have not had a result yet and are not paging, the
        // dialog is shown on each start.
        if (!TextUtils.isEmpty(fragmentTag)
                && fragmentTag.startsWith("sub")
                && isAdded()
                && !mIsLoading
                && mDialog != null
                && !mDialog.isShowing()) {
            mDialog.show();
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
        emptyLayout.setVisibility(View.GONE);
        updateCategory(null);
        searchableModule.resetOffset();
    }

    @Override
    public void onModuleSearchComplete(
            SearchableModule module, String keyword, List results) {
        Log.d(TAG, "搜索onModuleSearchComplete: 搜索完成");

        // Loading state and the dialog are cleared before the attachment and module checks, so a
        // callback that is then ignored still ends the pending load.
        mIsLoading = false;

        fragmentTag = "";

        if (mDialog != null) {
            mDialog.dismiss();
        }

        // Results from another module, or arriving after detach, are dropped.
        if (!isAdded() || searchableModule != module) return;
        // A null list keeps the current results; any other list replaces them.
        if (results != null) {
            this.results = results;
        }

        // hasMore compares the row count with the module's total, allowing one extra row for a
        // trailing cloud label: 11 rows ending in a label with a total of 10 gives false, and a
        // total of 30 gives true. An empty list leaves hasMore unchanged.
        if (results != null && results.size() > 0) {
            Object lable = results.get(results.size() - 1);
            if (module.isCloudSearchLable(lable)) {
                hasMore =
                        !(this.results.size()
                                == module.getTotalSearchResultCount(results) + 1);
            } else {
                hasMore = !(this.results.size() == module.getTotalSearchResultCount(results));
            }
        }
        categoryName = module.getCategoryName(BaseApplication.getContext());
        updateCategory(categoryName);
        updateEmptyView(keyword, module);
        // Empty results are not redrawn here; updateEmptyView above handles that case.
        if (results != null && results.size() > 0 && searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onAllModulesSearchComplete(String keyword) {
        // Only closes the dialog; the rows are handled per module in onModuleSearchComplete.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (!isAdded()) return;
    }

    private void updateCategory(String categoryName) {
        // The count shown is the module's total, which can exceed the rows loaded so far.
        int count = searchableModule.getTotalSearchResultCount(this.results);

        // The title is hidden when there is no category name or no rows.
        if (TextUtils.isEmpty(categoryName)
                || results == null
                || results.isEmpty()) {
            categoryTextView.setVisibility(View.GONE);
        } else {
            categoryTextView.setVisibility(View.VISIBLE);
            // Every occurrence of the name in the formatted label is replaced by two spaces, and
            // the name is then placed in front in larger dark bold text, with the rest in smaller
            // grey text.
            String text =
                    getString(R.string.rce_search_category_label, categoryName, count)
                            .replace(categoryName, "  ");
            SpanUtils.with(categoryTextView)
                    .append(categoryName)
                    .setForegroundColor(Color.parseColor("#2c2c2e"))
                    .setFontSize(14, true)
                    .setBold()
                    .append(text)
                    .setForegroundColor(Color.parseColor("#ADADAD"))
                    .setFontSize(12, true)
                    .create();
        }
    }

    /**
     * Chooses between the result panel and the no-result message from the state of results;
     * conversation and message modules never show the message.
     */
    private void updateEmptyView(String keyword, SearchableModule searchableModule) {
        if (results == null) {
            emptyLayout.setVisibility(View.GONE);
            searchResultPanel.setVisibility(View.VISIBLE);
            updateCategory(categoryName);
        } else if (results.isEmpty()) {
            if (searchableModule instanceof ConversationSearchModule
                    || searchableModule instanceof MessageSearchModule) {
                emptyLayout.setVisibility(View.GONE);
                searchResultPanel.setVisibility(View.VISIBLE);
                searchResultRootView.setBackgroundColor(
                        getContext().getColor(R.color.white));
                updateCategory(categoryName);
            } else {
                // The keyword is located in the formatted message and that range is styled, so
                // keyword must be non-null here.
                String text =
                        String.format(
                                getString(R.string.rce_search_no_result_previous_empty),
                                keyword);
                int start = text.indexOf(keyword);
                textViewEmpty.setTextAndStyle(text, start, start + keyword.length());
                emptyLayout.setVisibility(View.VISIBLE);

                // The root is stretched to full height with a grey background, and the panel and
                // title are hidden, so only the message shows.
                ViewGroup.LayoutParams layoutParams = searchResultRootView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                searchResultRootView.setLayoutParams(layoutParams);
                searchResultRootView.setBackgroundColor(
                        getContext().getColor(R.color.rce_qr_color_f2f2f7));

                searchResultPanel.setVisibility(View.GONE);
                categoryTextView.setVisibility(View.GONE);
            }
        } else {
            emptyLayout.setVisibility(View.GONE);
            searchResultPanel.setVisibility(View.VISIBLE);
            updateCategory(categoryName);
        }
    }

    @Override
    public void onModuleSearchResultUpdate(SearchableModule module) {
        // Refreshes every row only while attached.
        if (!isAdded()) return;

        if (searchResultAdapter != null) searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onModuleSearchResultRemoved(SearchableModule module, Object info) {
        if (!isAdded()) return;
        // Finds the first row equal to info, so info must not be null; only that one row is
        // removed and animated out.
        int index = -1;
        for (int i = 0; i < results.size(); i++) {
            if (info.equals(results.get(i))) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            results.remove(index);
            searchResultAdapter.notifyItemRemoved(index);
        }
    }

    @Override
    public void onSearchComplete(String keyword) {
        if (!isAdded()) return;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes the rows whenever the fragment becomes visible, since data may have changed
        // while it was hidden.
        if (isVisibleToUser) {
            if (searchResultAdapter != null) {
                searchResultAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Consumes every touch that reaches the root view.
        return true;
    }

    @Override
    public void onCheckStatusUpdate(String targetId) {
        // Redraws the rows for the new check state, then tells the picking activity whether the
        // matching staff or group is now checked; the cast needs the host to be a
        // BasePickActivity.
        if (searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }

        Object pick = getCheckInfoByTargetId(targetId);
        if (pick != null) {
            BasePickActivity activity = (BasePickActivity) getActivity();
            Set<String> checkedIds = null;
            if (pick instanceof SearchStaffInfo) {
                checkedIds = PickManager.getInstance().getCheckedStaffIds();
            } else if (pick instanceof SearchGroupInfo) {
                checkedIds = PickManager.getInstance().getCheckedGroupIds();
            }

            // The activity is updated only while it is alive and only for staff or group items,
            // the two kinds with a checked-id set.
            if (activity != null && !activity.isFinishing() && checkedIds != null) {
                activity.updateMemberCount(pick, checkedIds.contains(targetId));
            }
        }

        if (lastVisibleItem + 1 == getItemCount()) {
            // the footer is visible; skip its next rebind
            isNotifyByCheck = true;
        }
    }

    /**
     * Returns the first staff or group row whose id matches targetId, or null when the adapter is
     * empty or nothing matches; null rows are skipped.
     */
    private Object getCheckInfoByTargetId(String targetId) {
        if (searchResultAdapter.getItemCount() > 0) {
            for (Object item : results) {
                if (item == null) continue;
                if (item instanceof SearchStaffInfo
                        && TextUtils.equals(((SearchStaffInfo) item).getId(), targetId)) {
                    return item;
                } else if (item instanceof SearchGroupInfo
                        && TextUtils.equals(((SearchGroupInfo) item).getId(), targetId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Resets the offset, clears the rows and closes the dialog, then returns false so the back
     * press is not consumed here.
     */
    @Override
    public boolean onBackPressed() {
        if (searchableModule != null) {
            searchableModule.resetOffset();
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

        if (mDialog != null) {
            mDialog.dismiss();
        }
        return false;
    }

    @Override
    public boolean onBackClick() {
        // Same teardown as onBackPressed, except that a module must already be set.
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
    public void onUserUpdate(UserInfo userInfo) {

    }

    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {
        // RecyclerView adapters must be notified on the main thread, so the refresh is posted
        // there.
        ThreadManager.getInstance()
                .runOnUIThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                searchResultAdapter.notifyDataSetChanged();
                            }
                        });
    }

    @Override
    public void onGroupInfoUpdate(final GroupInfo groupInfo) {
        // Group info changes redraw all rows through the UI thread, as staff updates do.
        ThreadManager.getInstance()
                .runOnUIThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                searchResultAdapter.notifyDataSetChanged();
                            }
                        });
    }

    /**
     * Member, group-user and group updates do not refresh the rows.
     */
    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo) {
    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo userinfo) {
    }

    @Override
    public void onGroupUpdate(Group groupInfo) {
    }


    @Override
    public void onStartSubSearch(SearchableModule module, SearchableModule subModule, String searchWord) {

    }
}
