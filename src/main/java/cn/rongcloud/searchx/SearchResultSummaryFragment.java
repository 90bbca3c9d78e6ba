/*
 * Merges the results of several searchable modules into one list for a RecyclerView, ordered so
 * that modules with a higher priority value come first. Each module's results arrive through
 * onModuleSearchComplete, are wrapped as ItemValueWrapper rows, and are either inserted into or
 * rewritten in mergedSearchResult. In summary mode each module gets a category label, at most
 * three rows and a divider. In append mode only the rows themselves are added. The fragment also
 * serves as the adapter's data source: getItemViewType records which module owns each view type in
 * viewType2Searchable, and onCreateViewHolder reads that record back.
 */
package cn.rongcloud.searchx;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.search.CheckableStaffSearchModule;
import cn.rongcloud.search.newSearch.MessageSearchModule;
import cn.rongcloud.searchx.common.OnBackPressedListener;
import cn.rongcloud.searchx.common.StyledTextView;
import cn.rongcloud.searchx.modules.GroupSearchModule;
import cn.rongcloud.searchx.modules.StaffSearchModule;
import cn.rongcloud.searchx.viewHolder.BaseSearchResultViewHolder;
import cn.rongcloud.searchx.viewHolder.CategoryItemViewHolder;
import cn.rongcloud.searchx.viewHolder.ShowMoreItemViewHolder;
import cn.rongcloud.utils.GsonUtil;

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

/**
 * The adapter is built with this fragment as its source, so the onCreateViewHolder,
 * onBindViewHolder, getItemViewType and getItemCount methods below drive the list. The other
 * interfaces deliver search progress, back presses, touches, pick status changes and user data
 * cache changes.
 */
public class SearchResultSummaryFragment extends BaseFragment implements SearchListener, SearchResultSupportFragment, OnBackPressedListener, View.OnTouchListener, PickManager.OnCheckStatusUpdateListener, UserDataCacheManager.UserDataObserver {
    private static final String TAG = SearchResultSummaryFragment.class.getSimpleName();

    /**
     * Summary mode shows, for each module, a category label, up to MAX_SUMMARY_ITEM_COUNT result
     * rows and a bottom divider.
     */
    public static final int MODE_SUMMARY = 0;
    /**
     * Append mode shows every delivered result row, with no label or divider.
     */
    public static final int MODE_APPEND = 1;

    // Maximum number of items shown per module in summary mode
    private static final int MAX_SUMMARY_ITEM_COUNT = 3;

    /**
     * Only stored and returned by setKeyword and getKeyword; the search callbacks use the keyword
     * they are passed instead.
     */
    private String keyword;

    private RecyclerView recyclerView;
    private SearchResultAdapter searchResultAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * A row's index in this list is its adapter position, so each change to the list must be
     * followed by a matching notify call on searchResultAdapter.
     */
    private List<ItemValueWrapper> mergedSearchResult = new ArrayList<>();
    /**
     * Keyed by the view type, which is a layout resource id; filled in by getItemViewType and
     * cleared whenever a new search starts or is reset.
     */
    private SparseArray<SearchableModule> viewType2Searchable = new SparseArray<>();
    private OnShowMoreItemClickListener onShowMoreItemClickListener;
    private BackStackManager backStackManager;
    /**
     * This default is replaced in onCreateView by the argument that newInstance stores.
     */
    private int mode = MODE_APPEND;
    private View emptyLayout;
    private View view;
    private StyledTextView mEmptyText;


    /**
     * Any mode other than the two constants throws IllegalArgumentException, so a created fragment
     * always carries a valid mode argument.
     */
    public static SearchResultSummaryFragment newInstance(int mode) {
        if (mode != MODE_SUMMARY && mode != MODE_APPEND) {
            throw new IllegalArgumentException("mode invalid");
        }

        Bundle args = new Bundle();
        args.putInt("mode", mode);
        SearchResultSummaryFragment fragment = new SearchResultSummaryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Paired with removeUserDataObserver in onDestroyView, so cache updates reach this
        // fragment only while its view exists.
        UserDataCacheManager.getInstance().addUserDataObserver(this);
        view = inflater.inflate(R.layout.rce_contact_searchx_fragment_summary, container, false);
        // Reads the mode stored by newInstance, and falls back to MODE_SUMMARY if the key is
        // absent.
        mode = getArguments().getInt("mode", MODE_SUMMARY);
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyLayout = view.findViewById(R.id.emptyLayout);
        mEmptyText=view.findViewById(R.id.text_empty);
        searchResultAdapter = new SearchResultAdapter(this);
        recyclerView.setAdapter(searchResultAdapter);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // onTouch returns true, so touches on the root view are consumed and do not pass through
        // to views behind the fragment.
        view.setOnTouchListener(this);
        // Unregistered in onDestroyView, together with the user data observer.
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);

        return view;
    }

    /**
     * Sets every animation duration to zero and turns off change animations, so list updates
     * appear at once. The cast requires the list's item animator to be a SimpleItemAnimator.
     */
    public void closeDefaultAnimator(RecyclerView recyclerView) {
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        ( (SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes both registrations made in onCreateView, so later updates do not touch a
        // destroyed view.
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
        if (view != null) {
            view.setOnTouchListener(null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rebinds every row when the fragment becomes visible. It is skipped if this is called
        // before onCreateView has created the adapter.
        if (isVisibleToUser && searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
    }

    public void setOnShowMoreItemClickListener(
            OnShowMoreItemClickListener onShowMoreItemClickListener) {
        this.onShowMoreItemClickListener = onShowMoreItemClickListener;
    }

    public void setBackStackManager(BackStackManager backStackManager) {
        this.backStackManager = backStackManager;
    }

    /**
     * Ignored while the fragment is detached. Otherwise it shows loading and drops the rows and
     * view type mappings of the previous search, so results for the new keyword are not mixed with
     * old ones.
     */
    @Override
    public void onSearchStart(String adapterKeyword) {
        if (!isAdded()) {
            return;
        }
        showLoading();
        mergedSearchResult.clear();
        viewType2Searchable.clear();
        if (searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Does the same clearing as onSearchStart, but hides the loading indicator and runs even when
     * the fragment is detached.
     */
    @Override
    public void onResetSearch() {
        cancelLoading();
        mergedSearchResult.clear();
        viewType2Searchable.clear();
        if (searchResultAdapter != null) {
            searchResultAdapter.notifyDataSetChanged();
        }
        return;
    }

    @Override
    public void onModuleSearchComplete(
            SearchableModule searchableModule, String adapterKeyword, List<?> massSearchResult) {
        Log.d(TAG, "搜索onModuleSearchComplete: " );
        if (!isAdded()) {
            return;
        }

        // A null or empty result is ignored, so any rows already shown for this module stay as
        // they are.
        int newResultCount = massSearchResult == null ? 0 : massSearchResult.size();
        if (newResultCount < 1) {
            return;
        }

        // insertState 0 means no position was found, 1 means insert after the last row of a
        // higher-priority module, and 2 means the module already has a category label at index.
        int index = 0;
        int insertState = 0;
        for (; index < mergedSearchResult.size(); index++) {
            ItemValueWrapper existsResultWrapper = mergedSearchResult.get(index);
            // Only category labels match here, so in append mode, which has no labels, a module's
            // results are always inserted and never updated.
            if (existsResultWrapper.isCategoryLabel
                    && existsResultWrapper.module == searchableModule) {
                insertState = 2;
                break;
            } else if (existsResultWrapper.module.getPriority()
                    > searchableModule.getPriority()) {
                // Example: rows with priorities [5,5,3,1] and a new module with priority 2. At
                // index 2 the row has priority 3, which is above 2, and the next row has priority
                // 1, which is below 2. So index becomes 3, and the new rows go before the priority
                // 1 rows.
                if (index == mergedSearchResult.size() - 1
                        || mergedSearchResult.get(index + 1).module.getPriority()
                            < searchableModule.getPriority()) {
                    insertState = 1;
                    index = index + 1;
                    break;
                }
            }
        }
        // This happens, for example, when the list is empty, or when the list holds a single row
        // of priority 1 and the new module has priority 3.
        if (insertState == 0) {
            // No existing category and no lower-priority slot found: insert at the top
            index = 0;
        }

        if (insertState == 2) {
            Log.d(TAG, "是不是 更新onModuleSearchComplete: " + searchableModule.getCategoryName(getContext()));
            // Rewrites the label and rows of this module in place, starting at its label.
            updateResults(searchableModule,newResultCount, index, massSearchResult);
            if (mode == MODE_SUMMARY) {
                // The range covers the label plus at most three rows. For example, 10 results
                // refresh 4 positions, starting at the label.
                searchResultAdapter.notifyItemRangeChanged(index, Math.min(newResultCount, MAX_SUMMARY_ITEM_COUNT) + 1);
            } else {
                searchResultAdapter.notifyItemRangeChanged(index, newResultCount);
            }
        } else {
            // The size is taken before inserting, because addNewResults may add nothing (a summary
            // total of zero) or may add a label, rows and a divider; the size difference gives the
            // inserted count.
            int oldSize = mergedSearchResult.size();
            addNewResults(searchableModule, newResultCount, index, massSearchResult);
            searchResultAdapter.notifyItemRangeInserted(index, mergedSearchResult.size() - oldSize);
        }
        updateEmptyView(adapterKeyword);
    }

    /**
     * Inserts the rows for a module that has none yet, starting at index; in summary mode the rows
     * are built as label, rows and divider.
     */
    private void addNewResults(
            SearchableModule searchableModule,
            int newResultCount,
            int index,
            List<?> massSearchResult) {
        if (mode == MODE_SUMMARY) {
            // The count shown in the label comes from the module and can differ from the list
            // size. For CheckableStaffSearchModule, the filtered list replaces both the rows and
            // the count.
            int totalResultCount = searchableModule.getTotalSearchResultCount(massSearchResult);
            if (searchableModule instanceof CheckableStaffSearchModule) {
                massSearchResult = ((CheckableStaffSearchModule)searchableModule).getFilterAllSearchResult(massSearchResult);
                totalResultCount = massSearchResult != null ? massSearchResult.size() : 0;
            }

            // A module with a total of zero adds no rows at all, so the caller's notify call gets
            // a range of zero.
            if (totalResultCount == 0) {
                return;
            }
            ItemValueWrapper categoryLabel = new ItemValueWrapper(searchableModule, null);
            categoryLabel.isCategoryLabel = true;
            categoryLabel.categoryText =
                    getString(R.string.rce_search_category_label, searchableModule.getCategoryName(BaseApplication.getContext()), totalResultCount);
            // The show-more flag is decided from the unfiltered newResultCount. For example, 5
            // results turn it on, while 3 results leave it off.
            if (newResultCount > MAX_SUMMARY_ITEM_COUNT) {
                categoryLabel.isShowMore = true;
                categoryLabel.showMoreText =
                        getString(R.string.rce_search_show_more, searchableModule.getCategoryName(BaseApplication.getContext()));
            }

            // The post-increment keeps the rows next to each other. Example: inserting 5 results
            // at index 4 puts the label at 4, rows at 5 to 7 and the divider at 8, which makes 5
            // positions.
            mergedSearchResult.add(index++, categoryLabel);

            int count = Math.min(massSearchResult.size(), MAX_SUMMARY_ITEM_COUNT);
            Log.d(TAG, "是不是最后一个addNewResults: " + count);
            for (int i = 0; i < count; i++) {
                Object resultItem = massSearchResult.get(i);
                ItemValueWrapper item = new ItemValueWrapper(searchableModule, resultItem);
                // Flags the last row shown for the module, so its holder can draw it as the end of
                // the group.
                item.isShowLastItem = i == count - 1;
                mergedSearchResult.add(index++, item);
            }
            ItemValueWrapper bottomDivider = new ItemValueWrapper(searchableModule, null);
            bottomDivider.isDivider = true;
            mergedSearchResult.add(index, bottomDivider);
        } else {
            // Every delivered result is inserted in order, starting at index.
            for (int i = 0; i < newResultCount; i++) {
                Object resultItem = massSearchResult.get(i);
                ItemValueWrapper item = new ItemValueWrapper(searchableModule, resultItem);
                mergedSearchResult.add(index++, item);
            }
        }
    }

    /**
     * Expects index to point at this module's category label, which is what the scan in
     * onModuleSearchComplete gives for insertState 2.
     */
    private void updateResults(
            SearchableModule searchableModule,
            int newResultCount,
            int index,
            List<?> massSearchResult) {
        if (mode == MODE_SUMMARY) {
            ItemValueWrapper categoryLabel = mergedSearchResult.get(index);
            if (  categoryLabel!= null && categoryLabel.isCategoryLabel) {

                // The label is refreshed with the module's new total and with the show-more state
                // for the new result size.
                categoryLabel.categoryText =
                        getString(
                                R.string.rce_search_category_label,
                                searchableModule.getCategoryName(BaseApplication.getContext()),
                                searchableModule.getTotalSearchResultCount(massSearchResult));
                if (newResultCount > MAX_SUMMARY_ITEM_COUNT) {
                    categoryLabel.isShowMore = true;
                    categoryLabel.showMoreText =
                            getString(R.string.rce_search_show_more, searchableModule.getCategoryName(BaseApplication.getContext()));
                } else {
                    categoryLabel.isShowMore = false;
                    categoryLabel.showMoreText = null;
                }
            }
            // Steps past the label to the module's first row.
            index++;

            int count = Math.min(newResultCount, MAX_SUMMARY_ITEM_COUNT);
            for (int i = 0; i < count; i++) {
                Object resultItem = massSearchResult.get(i);

                ItemValueWrapper item;
                // Existing rows are reused until the divider is reached; after that, new wrappers
                // are inserted before the divider. For example, with 2 old rows and 3 new results,
                // 2 rows are reused and 1 is inserted.
                if (index < mergedSearchResult.size() && !mergedSearchResult.get(index).isDivider) {
                    item = mergedSearchResult.get(index);
                    item.resultItem = resultItem;
                } else {
                    item = new ItemValueWrapper(searchableModule, resultItem);
                    mergedSearchResult.add(index, item);
                }
                item.isShowLastItem = i == count - 1;
                index++;
            }
            // Removes the old rows left over before the divider. For example, 3 old rows and 1 new
            // result remove 2 rows, and each removal is reported separately.
            while (index < mergedSearchResult.size() && !mergedSearchResult.get(index).isDivider) {
                mergedSearchResult.remove(index);
                searchResultAdapter.notifyItemRemoved(index);
            }
        } else {


            // Replaces rows one for one, starting at index; results that would fall past the end
            // of the list are dropped.
            for (int i = 0; i < newResultCount; i++) {
                Object resultItem = massSearchResult.get(i);
                ItemValueWrapper item = new ItemValueWrapper(searchableModule, resultItem);
                if (index < mergedSearchResult.size()) {
                    mergedSearchResult.set(index++, item);
                }
            }
        }
    }

    /**
     * Finds the last of the first count results that is not a cloud label, and marks item as last
     * only if i is that position. If all of those results are cloud labels, it falls back to count
     * - 1.
     */
    private void applyShowLastItemFlag(SearchableModule searchableModule, ItemValueWrapper item, List<?> massSearchResult, int i, int count) {
        int lastContentIndex = -1;
        for (int position = count-1; position >= 0 ; position--) {
            if (!searchableModule.isCloudSearchLable(massSearchResult.get(position))) {
                lastContentIndex = position;
                break;
            }
        }
        Log.d(TAG, "是不是最后一个addNewResults: lastContentIndex："+lastContentIndex+" index:"+i+"");
        boolean isLastItem = lastContentIndex >= 0 ? i == lastContentIndex : i == count - 1;
        item.isShowLastItem =
               isLastItem;

    }

    @Override
    public void onSearchComplete(String adapterKeyword) {
        if (!isAdded()) {
            return;
        }
        // Switches between the list and the empty view once all searching is done, and hides the
        // loading indicator.
        updateEmptyView(adapterKeyword);
    }

    /**
     * resultKeyword must not be null, because its length sets where the highlighted span ends in
     * the no-result notice.
     */
    private void updateEmptyView(String resultKeyword) {
        if (mergedSearchResult.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            String notice = String.format(getString(R.string.rce_search_no_result_previous_empty), resultKeyword);
            int spanStart = notice.indexOf(resultKeyword);
            mEmptyText.setTextAndStyle(notice,spanStart,spanStart+resultKeyword.length());
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        // Every completion path passes through here, so any of them hides the loading indicator.
        cancelLoading();
    }

    /**
     * Sub-searches do not change this fragment's list.
     */
    @Override
    public void onStartSubSearch(
            SearchableModule fatherSearchableModule,
            SearchableModule subSearchableModule,
            String adapterKeyword) {}

    @Override
    public void onAllModulesSearchComplete(String adapterKeyword) {
        if (!isAdded()) {
            return;
        }
        // After all modules are done, rebinds every row and scrolls back to the first row. Both
        // steps are skipped when nothing was found.
        if (mergedSearchResult.size() != 0) {
            searchResultAdapter.notifyDataSetChanged();
            linearLayoutManager.scrollToPositionWithOffset(0, 0);
        }
        updateEmptyView(adapterKeyword);
    }

    @Override
    public void onModuleSearchResultUpdate(SearchableModule searchableModule) {
        if (!isAdded()) {
            return;
        }
        // Rebinds every row, because the changed rows of the module are not tracked by position
        // here.
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onModuleSearchResultRemoved(SearchableModule searchableModule, Object removedData) {
        if (!isAdded()) {
            return;
        }
    }

    /**
     * viewType is the layout id that getItemViewType returned. Dividers and labels use the
     * inflated view, while module rows are built by the module recorded for that type. The result
     * is null if no module was recorded.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        if (viewType == R.layout.rce_search_item_divider_20) {
            return new DividerItemViewHolder(view);
        } else if (viewType == R.layout.rce_searchx_item_label) {
            return new CategoryItemViewHolder(view);
        } else {
            SearchableModule searchableModule = viewType2Searchable.get(viewType);
            if (searchableModule != null) {
                return searchableModule.onCreateViewHolder(parent, viewType, null);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position maps straight into mergedSearchResult, so it must be in step with the
        // latest notify call.
        ItemValueWrapper itemValueWrapper = mergedSearchResult.get(position);
        SearchableModule searchableModule = itemValueWrapper.module;

        if (holder instanceof ShowMoreItemViewHolder) {
            ShowMoreItemViewHolder showMoreItemViewHolder = (ShowMoreItemViewHolder) holder;
            showMoreItemViewHolder.setOnShowMoreItemClickListener(onShowMoreItemClickListener);
            showMoreItemViewHolder.update(searchableModule, itemValueWrapper.showMoreText);
        } else if (holder instanceof CategoryItemViewHolder) {
            CategoryItemViewHolder categoryItemViewHolder = (CategoryItemViewHolder) holder;
            // The label holder gets the click listener along with its texts, so the show-more part
            // of the label can open the module's full results.
            categoryItemViewHolder.setOnShowMoreItemClickListener(onShowMoreItemClickListener);
            categoryItemViewHolder.update(searchableModule,itemValueWrapper.categoryText,itemValueWrapper.showMoreText);


        } else if (holder instanceof DividerItemViewHolder) {
            // NOP
        } else {
            BaseSearchResultViewHolder baseSearchResultViewHolder =
                    (BaseSearchResultViewHolder) holder;
            Log.d(TAG, "是不是最后一个addNewResults onBindViewHolder: " + itemValueWrapper.isShowLastItem + " ===" + GsonUtil.getInstance().objToJson(itemValueWrapper.resultItem));

            // The last-item flag is set before the module binds the row.
            baseSearchResultViewHolder.setLastItemWithModule(itemValueWrapper.isShowLastItem);
            searchableModule.onBindViewHolder(holder, itemValueWrapper.resultItem, false);
            // The click listener is set only when the module allows clicks on this result. It
            // keeps this wrapper, so a click acts on the result that was bound here.
            if (searchableModule.enableItemClick(itemValueWrapper.resultItem)) {
                baseSearchResultViewHolder
                        .getItemView()
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        searchableModule.onItemClick(
                                                getActivity(),
                                                backStackManager,
                                                itemValueWrapper.resultItem);
                                    }
                                });
            }
        }
    }

    /**
     * Dividers and labels use fixed layouts. Cloud-label rows use a cloud layout, with a separate
     * variant for MessageSearchModule. All other rows ask their own module for a type.
     */
    @Override
    public int getItemViewType(int position) {
        ItemValueWrapper itemValueWrapper = mergedSearchResult.get(position);
        if (itemValueWrapper.isDivider) {
            return R.layout.rce_search_item_divider_20;
        } else if (itemValueWrapper.isCategoryLabel) {
            return R.layout.rce_searchx_item_label;
        } else {
            int viewType;
            SearchableModule searchableModule = itemValueWrapper.module;
            Object resultItem = mergedSearchResult.get(position).resultItem;
            if (searchableModule.isCloudSearchLable(resultItem)) {
                if (searchableModule instanceof MessageSearchModule) {
                    viewType = R.layout.rce_searchx_item_cloud_with_message;
                } else {
                    viewType = R.layout.rce_searchx_item_cloud;
                }
            } else {
                viewType = searchableModule.getItemViewType(resultItem, 0);
            }

            // Records which module owns this type, so onCreateViewHolder can pass holder creation
            // to that module.
            viewType2Searchable.put(viewType, searchableModule);

            return viewType;
        }
    }

    @Override
    public int getItemCount() {
        return mergedSearchResult.size();
    }

    @Override
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public String getKeyword() {
        return keyword;
    }

    /**
     * Hides loading and returns false, so the back press is not consumed here.
     */
    @Override
    public boolean onBackPressed() {
        cancelLoading();
        return false;
    }

    /**
     * Hides loading and returns false, as onBackPressed does.
     */
    @Override
    public boolean onBackClick() {
        cancelLoading();
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the root view.
        return true;
    }


    /**
     * Finds the listed staff or group with this id and tells the host whether that id is now
     * checked. It then rebinds every row so the check marks refresh.
     */
    @Override
    public void onCheckStatusUpdate(String targetId) {
        Log.d(TAG, "onCheckStatusUpdate: 选中更新啦" + TAG);
        Object checkInfo = getCheckInfoByTargetId(targetId);
        if (checkInfo != null) {
            // The cast requires the host activity to be a BasePickActivity.
            BasePickActivity host = (BasePickActivity) getActivity();
            Set<String> ids = null;
            if (checkInfo instanceof SearchStaffInfo){
                ids = PickManager.getInstance().getCheckedStaffIds();
            }else if(checkInfo instanceof SearchGroupInfo){
                ids = PickManager.getInstance().getCheckedGroupIds();

            }

            // ids is null when the matched item is neither staff nor group, and then the host is
            // not updated.
            if (host != null && !host.isFinishing() && ids!= null ) {
                host.updateMemberCount(checkInfo,ids.contains(targetId));
            }
        }

        searchResultAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first staff or group result whose id equals targetId, or null when the list is
     * empty or has no match.
     */
    private Object getCheckInfoByTargetId(String targetId){
        if (searchResultAdapter.getItemCount() > 0) {
            for (ItemValueWrapper resultInfo : mergedSearchResult) {
                if (resultInfo != null && resultInfo.resultItem != null) {
                    Object item = resultInfo.resultItem;

                    if (item instanceof SearchStaffInfo && TextUtils.equals(((SearchStaffInfo) item).getId(), targetId)) {
                        return item;
                    } else if (item instanceof SearchGroupInfo && TextUtils.equals(((SearchGroupInfo) item).getId(), targetId)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }
    /**
     * User updates do not change this list.
     */
    @Override
    public void onUserUpdate(UserInfo user) {

    }

    /**
     * Group updates do not change this list.
     */
    @Override
    public void onGroupUpdate(Group group) {

    }

    /**
     * Rebinds each group row whose id matches the updated group.
     */
    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {
        // Also returns early when the updated group is missing.
        if (mergedSearchResult == null || groupInfo == null) {
            return;
        }
        SLog.d("Teams-Log", TAG,
                "onGroupInfoUpdate===" + groupInfo.getId());
        // Only rows with a view on screen are rebound; findViewHolderForAdapterPosition gives null
        // for the others, and those refresh when they are next bound. The holder is rebound with
        // the stored search item.
        for (int i = 0; i < mergedSearchResult.size(); i++) {
            ItemValueWrapper item = mergedSearchResult.get(i);
            if (item.module instanceof GroupSearchModule) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(i);
                if (vh instanceof GroupSearchModule.GroupItemViewHolder && item.resultItem instanceof SearchGroupInfo && TextUtils.equals(((SearchGroupInfo) item.resultItem).getId(), groupInfo.getId())) {
                    ((GroupSearchModule.GroupItemViewHolder) vh).update((SearchGroupInfo) item.resultItem);
                }
            }
        }

    }

    /**
     * Rebinds each staff row whose id matches the updated staff. Other rows are ignored.
     */
    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {

        // Also returns early when the updated staff is missing.
        if (mergedSearchResult == null || staffInfo == null) {
            return;
        }
        SLog.d("Teams-Log", TAG,
                "onStaffUpdate===" + staffInfo.getUserId());


        // A staff row matches when its id equals the updated staff's user id. Only rows visible on
        // screen are rebound, and they are rebound from the stored search item.
        for (int i = 0; i < mergedSearchResult.size(); i++) {
            ItemValueWrapper item = mergedSearchResult.get(i);
            if (item.module instanceof StaffSearchModule) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(i);
                if (vh instanceof StaffSearchModule.StaffViewHolder && item.resultItem instanceof SearchStaffInfo && TextUtils.equals(((SearchStaffInfo) item.resultItem).getId(), staffInfo.getUserId())) {
                    ((StaffSearchModule.StaffViewHolder) vh).update((SearchStaffInfo) item.resultItem);
                }
            }
        }
    }

    /**
     * Group user info updates do not change this list.
     */
    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {

    }

    /**
     * Group member info updates do not change this list.
     */
    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo) {

    }


}
