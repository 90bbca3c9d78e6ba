/*
 * Callback fired when a cloud document item is tapped, passing its url.
 */
package cn.rongcloud.contactx.common;

public interface OnCloudDocItemClickListener {
    void onDocItemClick(String url);
}
