package cn.rongcloud.contactx.common;

/**
 * A department (or organization) row was tapped, to open its level.
 */
public interface OnOrganizationItemClickListener {
    void onDepartItemClick(String departId, String departName);
}
