/*
 * Lists the members picked so far, each row with a delete action. onDataReady stores the group and
 * map in the base class and rebuilds the row list from the map's values. The adapter is only
 * created in onCreateView, so a redraw before that only rebuilds the list, and initAdapter picks
 * that list up later. Row order follows the HashMap's iteration order, not the order of picking.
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
import cn.rongcloud.group.search.adapters.SelectedGroupMemberAdapter;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupSelectedFragment extends GroupSelectedBaseFragment {

    /**
     * 选择后的成员列表
     */
    private ArrayList<GroupMemberInfo> groupMemberInfos = new ArrayList<>();
    /**
     * 适配器
     */
    private SelectedGroupMemberAdapter mAdapter;

    @Override
    public void onDataReady(GroupInfo groupInfo, HashMap<String, GroupMemberInfo> map) {
        // The base class must hold the map before the redraw, because notifyDataSetChanged reads
        // it through getAllMap.
        super.onDataReady(groupInfo, map);
        notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_contact_activity_group_member, null, false);
        RecyclerView listView = view.findViewById(R.id.list_group_member);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        initAdapter();
        listView.setAdapter(mAdapter);
        return view;
    }

    private void initAdapter() {
        mAdapter = new SelectedGroupMemberAdapter(getActivity());
        mAdapter.setOnGroupMemberItemDeleteClickListener(getGroupMemberItemDeleteClickListener());
        mAdapter.setData(groupMemberInfos);
        // Group info is read once here, so a later setGroupInfo does not reach this adapter.
        mAdapter.setGroupInfo(getGroupInfo());
    }

    /**
     * 数据更新方法，紧紧适用于属性发生变化，但是源数据不发生变化
     */
    @Override
    public void notifyDataSetChanged() {
        // This throws if called before onDataReady, because getAllMap still returns null then.
        groupMemberInfos = new ArrayList<>(getAllMap().values());
        if (mAdapter != null) {
            mAdapter.setData(groupMemberInfos);
            mAdapter.notifyDataSetChanged();
        }
    }

}
