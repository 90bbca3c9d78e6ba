package com.brivario.microapplication.sdk.web;

import android.app.Activity;
import android.view.View;

import com.brivario.microapplication.sdk.plugin.IPluginCallback;

/**
 * 宿主的 activity 实现此接口
 *
 */
public interface OnWebViewControlListener {
    public void closeWindow();

    /**
     * 新开webView
     *
     * @param appId      微应功能id
     * @param props      配置参数
     * @param animinType 动画类型
     */
    public void openWindow(String appId, String props, int animinType);

    /**
     * 返回上一个webView列表
     */
    public void backToPre();

    /**
     * 返回宿主
     */
    public void quitBrowser();

    /**
     * 刷新当前页面
     */
    public void reloadCurrentPage();

    /**
     * 重新唤醒根目录
     */
    public void reload();

    /**
     * BaseBridgeWebFragment calls this after the base class has started connecting the trust VPN.
     */
    void onStartConnectVpn();

    /**
     * 获取 Host Activity 的原始返回值，可能为 null（如 Activity 已销毁）。
     *
     * @return Activity 实例，或 null
     */
    Activity getHostActivityRaw();

    /**
     * 宿主应用 Activity 实例，取自 getHostActivityRaw()。
     * getHostActivityRaw() 返回 null 时抛出 IllegalStateException。
     */
    default Activity getHostActivity() {
        // Callers that can run after the host is gone should call getHostActivityRaw and check for
        // null instead.
        Activity activity = getHostActivityRaw();
        if (activity == null) {
            throw new IllegalStateException("getHostActivityRaw() must not return null");
        }
        return activity;
    }

    // --- 以下为导航栏等功能的默认空实现 ---
    default void addRightActionButton(int index, View buttonView){};
    /**
     * These defaults do nothing, so a host without a native navigation bar can leave them out, and
     * calls from web pages then have no effect.
     */
    default void setActionBarTitle(String title){};
    default void setActionBarTintColor(String color){};
    default void setActionBarBgColor(String color){};
    default void setActionBarTitleColor(String color){};
    default void toggleNativeNav(String action, String params) {};
    default void removeRightActionButtonViews() {};

    default void goToCommunicateWithT5t(
            String appId, String appSign, String imFunction, String title, String targetNetState, int ext, int isSend, String uploadFiles) {
    };

    /**
     * The default never invokes the callback, so a caller waiting on it gets no answer unless the
     * host overrides this method.
     */
    default void aiRecordMinutes(String openRecorder, String packageId, String appId, IPluginCallback callback) {

    };
}
