package cn.rongcloud.group.search.interfaces;

/**
 * A member row of a multi-choice list was tapped; checked is whether the member was checked
 * before the tap.
 */
public interface OnGroupMemberItemCheckListener {
    void onGroupMemberItemCheck(String memberId, boolean checked);
}
