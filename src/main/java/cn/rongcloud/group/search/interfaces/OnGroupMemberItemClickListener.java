package cn.rongcloud.group.search.interfaces;

/**
 * A member row of a single-choice list was tapped.
 */
public interface OnGroupMemberItemClickListener {
    void onGroupMemberItemClick(String memberId);
}
