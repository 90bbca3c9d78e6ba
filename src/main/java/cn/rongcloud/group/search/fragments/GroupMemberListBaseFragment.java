/*
 * Holds the settings shared by the group member list and search fragments: a check-status
 * provider, click and check listeners, the choice-mode flag and the current group. The host sets
 * these through the setters and then passes the member list to onDataReady. Subclasses read the
 * values back through the getters when they configure their adapters. Each subclass reads them at
 * its own points, so a value set after that read does not reach its adapter. The two hooks at the
 * end do nothing here, and both subclasses in this package override them.
 */
package cn.rongcloud.group.search.fragments;

import androidx.fragment.app.Fragment;

import cn.rongcloud.group.search.interfaces.GroupMemberCheckStatusProvider;
import cn.rongcloud.group.search.interfaces.OnGroupMemberItemCheckListener;
import cn.rongcloud.group.search.interfaces.OnGroupMemberItemClickListener;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;

import java.util.ArrayList;

public class GroupMemberListBaseFragment extends Fragment {

    /**
     * 获取是否指定成员状态的 Provider
     */
    private GroupMemberCheckStatusProvider groupMemberCheckStatusProvider;
    /**
     * 成员点击回调
     */
    private OnGroupMemberItemClickListener onGroupMemberItemClickListener;
    /**
     * 成员多选回调
     */
    private OnGroupMemberItemCheckListener onGroupMemberItemCheckListener;
    /**
     * 是否为选择模式（true 多选模式 false 单选模式）
     */
    private boolean isSelectMode;

    /**
     * 当前群组信息
     */
    private GroupInfo groupInfo;

    /**
     * 设置是否指定成员状态的 Provider
     *
     * @param groupMemberCheckStatusProvider
     */
    public void setGroupMemberCheckStatusProvider(GroupMemberCheckStatusProvider groupMemberCheckStatusProvider) {
        this.groupMemberCheckStatusProvider = groupMemberCheckStatusProvider;
    }

    /**
     * 获取是否指定成员状态的 Provider
     *
     * @return
     */
    public GroupMemberCheckStatusProvider getGroupMemberCheckStatusProvider() {
        return groupMemberCheckStatusProvider;
    }

    /**
     * 获取成员点击回调
     *
     * @return
     */
    public OnGroupMemberItemClickListener getOnGroupMemberItemClickListener() {
        return onGroupMemberItemClickListener;
    }

    /**
     * 设置成员点击回调
     *
     * @param onGroupMemberItemClickListener
     */
    public void setOnGroupMemberItemClickListener(OnGroupMemberItemClickListener onGroupMemberItemClickListener) {
        this.onGroupMemberItemClickListener = onGroupMemberItemClickListener;
    }

    /**
     * 获取成员多选回调
     *
     * @return
     */
    public OnGroupMemberItemCheckListener getOnGroupMemberItemCheckListener() {
        return onGroupMemberItemCheckListener;
    }

    /**
     * 设置成员多选回调
     *
     * @param onGroupMemberItemCheckListener
     */
    public void setOnGroupMemberItemCheckListener(OnGroupMemberItemCheckListener onGroupMemberItemCheckListener) {
        this.onGroupMemberItemCheckListener = onGroupMemberItemCheckListener;
    }


    /**
     * 是否为选择模式（true 多选模式 false 单选模式）
     *
     * @return
     */
    public boolean isSelectMode() {
        return isSelectMode;
    }

    /**
     * 设置是否为选择模式（true 多选模式 false 单选模式）
     *
     * @param selectMode
     */
    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
    }

    /**
     * 获取当前群组信息
     *
     * @return
     */
    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    /**
     * 设置当前群组信息
     *
     * @param groupInfo
     */
    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    /**
     * 数据加载完成，Fragment 即可开始逻辑实现
     *
     * @param list 可以选择的群成员集合
     */
    public void onDataReady(ArrayList<GroupMemberInfo> list) {

    }

    /**
     * 数据更新方法，紧紧适用于属性发生变化，但是源数据不发生变化
     */
    public void notifyDataSetChanged() {

    }
}
