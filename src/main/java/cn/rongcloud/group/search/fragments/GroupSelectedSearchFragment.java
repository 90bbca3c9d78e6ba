/*
 * Searches within the picked members of a group. search asks UserTask for staff of the group with
 * id getTargetId that match the keyword, then keeps only results whose id is a key of the
 * picked-member map. Every redraw repeats that filter, so a member removed from the map also drops
 * out of the shown results without a new search. The adapter only exists after onCreateView, and
 * resetSearch leaves the current results in place.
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
import cn.rongcloud.group.search.adapters.SelectedGroupMemberSearchAdapter;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupSelectedSearchFragment extends GroupSelectedBaseFragment {

    private SelectedGroupMemberSearchAdapter mAdapter;
    private List<SearchStaffInfo> mSearchStaffInfos = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDataReady(GroupInfo groupInfo, HashMap<String, GroupMemberInfo> map) {
        super.onDataReady(groupInfo, map);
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
        mAdapter = new SelectedGroupMemberSearchAdapter(getActivity());
        mAdapter.setData(new ArrayList<>());
        mAdapter.setGroupInfo(getGroupInfo());
        // The delete listener and group info are read once here, so set them before the view is
        // created.
        mAdapter.setOnGroupMemberItemDeleteClick(getGroupMemberItemDeleteClickListener());
    }

    @Override
    public void search(String keyword) {
        UserTask.getInstance().searchStaffFromGroup(keyword, getTargetId(), new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfos) {
                // updateCurrentData writes to the adapter, so a search needs the view to have been
                // created already.
                mSearchStaffInfos = searchStaffInfos;
                updateCurrentData(mSearchStaffInfos);
                // This filters the already filtered list again, which leaves it unchanged unless
                // the map changed in between.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 数据更新方法，紧紧适用于属性发生变化，但是源数据不发生变化
     */
    @Override
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            // Filtering again keeps the results in step with the map. If results a, b and c are
            // shown and b is then unpicked, the list becomes a and c.
            updateCurrentData(mSearchStaffInfos);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新当前数据，只保留仍在已选成员中的搜索结果
     * @param list
     */
    public void updateCurrentData(List<SearchStaffInfo> list) {
        ArrayList<SearchStaffInfo> updateList = new ArrayList<>();
        for (SearchStaffInfo searchStaffInfo : list) {
            // Keys of the picked-member map are compared with the search result ids; getAllMap
            // must not be null here.
            if (getAllMap().keySet().contains(searchStaffInfo.getId())) {
                updateList.add(searchStaffInfo);
            }
        }
        // A new list replaces the old one, so the list passed in is never modified.
        mSearchStaffInfos = updateList;
        mAdapter.setData(mSearchStaffInfos);
    }

    @Override
    public String searchHint() {
        return getString(R.string.search_menu_title);
    }

    @Override
    public void resetSearch() {
    }
}
