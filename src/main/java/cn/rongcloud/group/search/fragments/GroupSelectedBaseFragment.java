/*
 * Base for the fragments that list and search the members already picked. The host passes the
 * group and a map of picked members to onDataReady, and gives the group id and a delete-click
 * listener through setters. Subclasses read these back through the getters when they build
 * adapters and filter results. search, resetSearch and notifyDataSetChanged do nothing here, and
 * searchHint returns null, unless a subclass overrides them.
 */
package cn.rongcloud.group.search.fragments;

import androidx.fragment.app.Fragment;

import cn.rongcloud.group.search.interfaces.OnGroupMemberItemDeleteClickListener;
import cn.rongcloud.searchx.SearchSupportFragment;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupSelectedBaseFragment extends Fragment implements SearchSupportFragment {

    /**
     * 群成员删除点击回调
     */
    private OnGroupMemberItemDeleteClickListener groupMemberItemDeleteClickListener;
    /**
     * 所有数据
     */
    private HashMap<String, GroupMemberInfo> allMap;
    /**
     * 选择数据
     */
    private ArrayList<String> checkedList;
    /**
     * 群组数据
     */
    private GroupInfo groupInfo;
    /**
     * 群组 ID
     */
    private String targetId;

    /**
     * 数据加载完成，Fragment 即可开始逻辑实现
     *
     * @param groupInfo 群组信息
     * @param allMap 所有数据
     */
    public void onDataReady(GroupInfo groupInfo, HashMap<String, GroupMemberInfo> allMap) {
        // The map is stored as given, not copied, so getAllMap returns this same reference and
        // later changes the caller makes to it are visible.
        this.allMap = allMap;
        this.groupInfo = groupInfo;
    }

    @Override
    public void search(String keyword) {

    }

    @Override
    public String searchHint() {
        // Returns null unless a subclass overrides it, as the search subclass does.
        return null;
    }

    @Override
    public void resetSearch() {

    }

    /**
     * 数据更新方法，紧紧适用于属性发生变化，但是源数据不发生变化
     */
    public void notifyDataSetChanged() {

    }

    /**
     * 获取当前群组群成员删除点击事件回调
     * @return
     */
    public OnGroupMemberItemDeleteClickListener getGroupMemberItemDeleteClickListener() {
        return groupMemberItemDeleteClickListener;
    }

    /**
     * 设置当前群组群成员删除点击事件回调
     * @param groupMemberItemDeleteClickListener
     */
    public void setGroupMemberItemDeleteClickListener(OnGroupMemberItemDeleteClickListener groupMemberItemDeleteClickListener) {
        // Subclasses read this while creating their adapter in onCreateView, so it must be set
        // before the view is created.
        this.groupMemberItemDeleteClickListener = groupMemberItemDeleteClickListener;
    }

    /**
     * 设置群组信息
     * @param groupInfo
     */
    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    /**
     * 获取群组 ID
     * @return
     */
    public String getTargetId() {
        return targetId;
    }

    /**
     * 获取所有数据 map
     * @return
     */
    public HashMap<String, GroupMemberInfo> getAllMap() {
        return allMap;
    }

    /**
     * 获取当前群组信息
     * @return
     */
    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    /**
     * 设置群组 ID
     * @param targetId
     */
    public void setTargetId(String targetId) {
        // The search subclass uses this as the group id for member search.
        this.targetId = targetId;
    }
}
