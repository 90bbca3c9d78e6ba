package cn.rongcloud.contactx.common;

/**
 * A staff row was long-pressed.
 */
public interface OnStaffItemLongClickListener {
    void onStaffItemLongClick(String staffId);
}
