/*
 * Callbacks for tapping either a staff member or a group in a list.
 */
package cn.rongcloud.contactx.common;

public interface OnStaffItemClickListener {
    void onStaffItemClick(String userId, String displayName);
    void onGroupItemClick(String groupId, String groupName);
}
