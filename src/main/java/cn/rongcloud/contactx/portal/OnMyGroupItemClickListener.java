package cn.rongcloud.contactx.portal;

/**
 * The "my groups" row of the contacts home was tapped.
 */
public interface OnMyGroupItemClickListener {
    void onMyGroupItemClick();
}
