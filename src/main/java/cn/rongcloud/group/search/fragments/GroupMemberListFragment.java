/*
 * Shows every member of a group in a vertical RecyclerView. The adapter is created along with the
 * fragment but is only configured in onDataReady. That step copies the base-class settings, the
 * member list and the preselected and excluded ids into it, and picks single or multi choice from
 * the select-mode flag. Settings made after onDataReady, including setSelectPeopleOrExcludePeople,
 * are not passed on until onDataReady runs again. Redraws are posted to the UI handler.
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

import cn.rongcloud.contact.R;
import cn.rongcloud.group.search.adapters.GroupMemberListAdapter;

import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.rcelib.TaskManager;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberListFragment extends GroupMemberListBaseFragment {

    /**
     * 成员列表
     */
    private List<GroupMemberInfo> groupMemberInfos = new ArrayList<>();
    /**
     * 适配器
     */
    private GroupMemberListAdapter mAdapter = new GroupMemberListAdapter();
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
    }

    @Override
    public void onDataReady(ArrayList<GroupMemberInfo> list) {
        initAdapter(list);
    }

    /**
     * 初始化适配器
     */
    private void initAdapter(ArrayList<GroupMemberInfo> list) {
        // The field stores the caller's list itself, not a copy.
        groupMemberInfos = list;
        mAdapter.setGroupMemberCheckStatusProvider(getGroupMemberCheckStatusProvider());
        mAdapter.setOnGroupMemberItemCheckListener(getOnGroupMemberItemCheckListener());
        mAdapter.setOnGroupMemberItemClickListener(getOnGroupMemberItemClickListener());
        mAdapter.setGroupMemberInfos(groupMemberInfos);
        mAdapter.setGroupInfo(getGroupInfo());
        // Both lists are still null here if setSelectPeopleOrExcludePeople was not called before
        // onDataReady.
        mAdapter.setSelectPeopleOrExcludePeople(mPickedUserIds, mExcludeIds);
        if (isSelectMode()) {
            mAdapter.setChoiceChoiceMode(GroupMemberListAdapter.ChoiceMode.MULTI_CHOICE);
        } else {
            mAdapter.setChoiceChoiceMode(GroupMemberListAdapter.ChoiceMode.SINGLE_CHOICE);
        }
        notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout parameters are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.rce_contact_activity_group_member, null, false);
        RecyclerView listView = view.findViewById(R.id.list_group_member);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Posting lets onDataReady and other callers invoke this from any thread. The adapter
        // redraws later on the UI handler, not before this method returns.
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 指定默认选择或者默认排除列表
     *
     * @param pickedUserIds
     * @param excludeIds
     */
    public void setSelectPeopleOrExcludePeople(List<String> pickedUserIds, List<String> excludeIds) {
        // The ids are only stored here; initAdapter passes them to the adapter, so call this
        // before onDataReady.
        this.mPickedUserIds = pickedUserIds;
        this.mExcludeIds = excludeIds;
    }
}
