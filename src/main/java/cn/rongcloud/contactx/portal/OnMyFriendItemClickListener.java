package cn.rongcloud.contactx.portal;

/**
 * The "my friends" row of the contacts home was tapped.
 */
public interface OnMyFriendItemClickListener {
    void onMyFriendItemClick();
}
