/*
 * Contract for looking up a group member's information by a user name string.
 */
package cn.rongcloud.group.search.interfaces;

import io.rong.imkit.model.GroupMemberInfo;

public interface GroupMemberInfoProvider {
    public GroupMemberInfo getGroupMemberInfo(String userName);
}
