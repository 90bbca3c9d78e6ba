package com.brivario.microapplication.sdk.plugin.browser;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

public interface IBrowserBasePlugin extends IPlugin {
    String SCREEN_ORIENTATION_VERTICAL="vertical";
    String SCREEN_ORIENTATION_LANDSCAPE="landscape";
    /**
     * 设置横竖屏幕
     * @param orientation
     * @param iPluginCallback
     */
    void setScreenOrientation(String orientation, IPluginCallback iPluginCallback);

    /**
     * 设置全屏
     * @param full
     * @param iPluginCallback
     */
    void setScreenFull(boolean full, IPluginCallback iPluginCallback);

    /**
     * 隐藏和显示原生导航栏
     * @param param
     * @param callback
     */
    void toggleNativeNav(Object param, IPluginCallback callback);

    /**
     * 设置工作台Actionbar上按钮
     * @param action
     * @param iPluginCallback
     */
    void setActionBarButton(WebNaviAction action, IPluginCallback iPluginCallback);

    /**
     * 设置工作台Actionbar上标题
     * @param text
     * @param iPluginCallback
     */
    void setActionBarTitle(String text, IPluginCallback iPluginCallback);

    /**
     * 设置工作台Actionbar上标题的颜色
     * @param color
     * @param iPluginCallback
     */
    void setActionBarTitleColor(String color, IPluginCallback iPluginCallback);

    /**
     * 设置工作台Actionbar的背景颜色
     * @param color
     * @param iPluginCallback
     */
    void setActionBarBgColor(String color, IPluginCallback iPluginCallback);

    /**
     * 设置Web容器导航栏上icon的颜色
     * @param color
     * @param iPluginCallback
     */
    void setActionBarTintColor(String color, IPluginCallback iPluginCallback);

    void reloadCurrentPage(IPluginCallback iPluginCallback);

    void reload(IPluginCallback iPluginCallback);

    void backToPre(IPluginCallback iPluginCallback);

    void openWindow(String url, int pageType, IPluginCallback iPluginCallback);

    void closeWindow(boolean refresh, IPluginCallback iPluginCallback);

    /**
     * 打开一个链接
     * @param url
     * @param pageType
     * @param title
     * @param winId 为"teams-combine-message"时按合并转发打开，否则按普通链接打开
     * @param openType
     * @param iPluginCallback
     */
    void openLink(String url, int pageType,String title ,String winId,String openType, IPluginCallback iPluginCallback);

    /**
     * 关闭页面，nextActionType 非空时发送对应事件
     * @param refresh
     * @param nextActionType
     * @param iPluginCallback
     */
    void closePage(boolean refresh,String nextActionType, IPluginCallback iPluginCallback);

    /**
     * 跳转到外部浏览器
     * @param action
     * @param iPluginCallback
     */
    void openOuterBrowser(String action, IPluginCallback iPluginCallback);

    /**
     * 调用 context 对应 web 容器中的 js 方法
     * @param context
     * @param method
     * @param params
     * @param iPluginCallback
     */
    void webIpc(String context, String method, Object params, IPluginCallback iPluginCallback);

    /**
     * 设置状态栏的图标为浅色或者深色
     * @param color
     * @param iPluginCallback
     */
    void setStatusBarStyle(int color, IPluginCallback iPluginCallback);
}
