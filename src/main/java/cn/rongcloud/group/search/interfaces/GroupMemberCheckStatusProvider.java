package cn.rongcloud.group.search.interfaces;

import cn.rongcloud.picker.organization.CheckStatus;

/**
 * Gives the check state of a group member row in a multi-choice member list.
 */
public interface GroupMemberCheckStatusProvider {
    CheckStatus getGroupMemberCheckStatus(String memberId);
}
