/*
 * Searches a group's members by keyword and lists the matches. onDataReady only records the member
 * ids of the list it receives. search asks UserTask for staff of the group matching the keyword
 * and keeps only results whose id is among those recorded ids. It then hands them to the adapter
 * and shows a highlighted empty message when none remain. Listeners and the choice mode are copied
 * into the adapter in onCreate, while the check-status provider and group info are copied on every
 * search result. setGroupId must run before search, and onDataReady before a result arrives, or
 * every result is dropped.
 */
package cn.rongcloud.group.search.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.group.search.adapters.GroupMemberListSearchResultAdapter;
import cn.rongcloud.searchx.BaseSearchableActivity;
import cn.rongcloud.searchx.SearchSupportFragment;
import cn.rongcloud.searchx.common.StyledTextView;

import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberSearchFragment extends GroupMemberListBaseFragment implements SearchSupportFragment {

    /**
     * 适配器
     */
    private GroupMemberListSearchResultAdapter mAdapter = new GroupMemberListSearchResultAdapter();
    /**
     * 搜索结果
     */
    private List<SearchStaffInfo> mSearchStaffInfos = new ArrayList<>();
    /**
     * 群组ID
     */
    private String groupId;
    /**
     * 搜索结果为空展示文本框
     */
    private StyledTextView emptyView;
    /**
     * 群组成员 ID
     */
    private ArrayList<String> memberIds = new ArrayList<>();
    /**
     * 初始选择列表
     */
    private List<String> mPickedUserIds;
    /**
     * 初始排除列表
     */
    private List<String> mExcludeIds;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs during onCreate, so the listeners and the select-mode flag must already be set
        // when the fragment is created; later changes are not copied into the adapter.
        initAdapter();
    }

    @Override
    public void onDataReady(ArrayList<GroupMemberInfo> list) {
        initCurrentAllIds(list);
    }

    /**
     * 初始化当前群所有成员
     *
     * @param list
     */
    private void initCurrentAllIds(ArrayList<GroupMemberInfo> list) {
        // Appends without clearing, so a second call adds its ids to those already held. A null
        // list throws on iteration.
        for (GroupMemberInfo groupMemberInfo : list) {
            memberIds.add(groupMemberInfo.getMemberId());
        }
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        mAdapter.setOnGroupMemberItemCheckListener(getOnGroupMemberItemCheckListener());
        mAdapter.setOnGroupMemberItemClickListener(getOnGroupMemberItemClickListener());
        if (isSelectMode()) {
            mAdapter.setChoiceChoiceMode(GroupMemberListSearchResultAdapter.ChoiceMode.MULTI_CHOICE);
        } else {
            mAdapter.setChoiceChoiceMode(GroupMemberListSearchResultAdapter.ChoiceMode.SINGLE_CHOICE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_contact_activity_group_member, null, false);
        RecyclerView listView = view.findViewById(R.id.list_group_member);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(mAdapter);
        emptyView = view.findViewById(R.id.text_empty);
        return view;
    }

    /**
     * 在群内搜索成员，结果为空时展示提示
     *
     * @param keyword
     */
    @Override
    public void search(String keyword) {
        // The host activity must be a BaseSearchableActivity, because getActivity() is cast to it
        // to reach the search bar's edit text when closing the keyboard.
        KeyBoardUtil.closeKeyBoard(getActivity(), ((BaseSearchableActivity) getActivity()).getSearchBarView().getEditText());
        UserTask.getInstance().searchStaffFromGroup(keyword, groupId, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> list) {
                // The result arrives asynchronously. If the fragment is detached by then, the
                // list, adapter and getString work is skipped.
                if (!isAdded()) return;
                mSearchStaffInfos.clear();
                for (SearchStaffInfo staffInfo : list) {
                    // Only results whose id is in memberIds are kept. For example, results a, b
                    // and c checked against members a and c leave a and c.
                    if (memberIds.contains(staffInfo.getId())) {
                        mSearchStaffInfos.add(staffInfo);
                    }
                }
                // The provider and group info are read again on each result, so changes made to
                // them between searches take effect here.
                mAdapter.setGroupMemberCheckStatusProvider(getGroupMemberCheckStatusProvider());
                mAdapter.setGroupInfo(getGroupInfo());
                mAdapter.setGroupMemberInfo(mSearchStaffInfos);
                notifyDataSetChanged();
                if (mSearchStaffInfos.isEmpty()) {
                    // The keyword is substituted into the resource text, and its first occurrence
                    // marks the styled span. For keyword "li" found at index 7, the span runs from
                    // 7 to 9.
                    String previous = String.format(getString(R.string.rce_search_no_result_previous_empty), keyword);
                    int srcStart = previous.indexOf(keyword);
                    int srcEnd = srcStart + keyword.length();
                    emptyView.setTextAndStyle(previous, srcStart, srcEnd);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 数据更新方法，紧紧适用于属性发生变化，但是源数据不发生变化
     */
    @Override
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            // This redraws directly without posting, so callers must be on the UI thread.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String searchHint() {
        return getString(R.string.search_menu_title);
    }

    @Override
    public void resetSearch() {
        // Clears the shown results but keeps memberIds, so the next search still filters against
        // the same members.
        mSearchStaffInfos.clear();
        notifyDataSetChanged();
        // emptyView is only assigned in onCreateView, so this needs the view to exist.
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 设置当前搜索群组ID
     *
     * @param groupId
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * 指定默认选择或者默认排除列表
     *
     * @param pickedUserIds
     * @param excludeIds
     */
    public void setSelectPeopleOrExcludePeople(List<String> pickedUserIds, List<String> excludeIds) {
        this.mPickedUserIds = pickedUserIds;
        this.mExcludeIds = excludeIds;
        // Unlike the list fragment, this passes the ids to the adapter at once, so it works at any
        // time after construction.
        mAdapter.setSelectPeopleOrExcludePeople(mPickedUserIds, mExcludeIds);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the results are dropped on detach; memberIds stays as it was.
        mSearchStaffInfos.clear();
    }
}
