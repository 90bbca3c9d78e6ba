package cn.rongcloud.contactx.portal;

/**
 * A star-contact row was long-pressed.
 */
public interface OnStarContactItemLongClickListener {
    void onStarContactLongClick(String staffId);
}
