package cn.rongcloud.group.search.interfaces;

/**
 * The delete button of a selected member's row was tapped.
 */
public interface OnGroupMemberItemDeleteClickListener {
    void onGroupMemberItemDeleteClick(String memberId);
}
