package cn.rongcloud.contactx.common;

/**
 * Told when a staff member's alias or portrait changed.
 */
public interface OnStaffInfoUpdateListener {
    void onStaffAliasUpdate(String staffId, String alias);

    void onStaffPortraitUpdate(String staffId, String portraitUri);
}
