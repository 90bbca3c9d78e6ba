/*
 * Callback for a tapped workspace app item, with its app id and title.
 */
package cn.rongcloud.contactx.common;

public interface OnWorkspaceAppItemClickListener {
    void onWorkspaceAppItemClick(String appId, String title);
}
