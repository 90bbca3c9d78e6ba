/*
 * Contract for a JavaScript-bridge API module: it binds a plugin, reports its namespace and page
 * host, and checks caller permission through verify, with ApiInterfaceImp supplying the shared
 * behaviour.
 */
package com.brivario.microapplication.sdk.openapi;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

/**
 * 平台API模块类
 *   平台模块注册
 */
public interface ApiInterface {

    String TAG = ApiInterface.class.getSimpleName();

    /**
     * 绑定插件对象
     * @return
     */
    IPlugin bindPlugin();

    /**
     * 获取API命名空间，取类名所在包名的最后两段
     * @return
     */
    String getApiNameSpace();
    /**
     * 根据WebView获取host
     * @param webView
     * @return
     */
    String getWebViewHost(JSBridgeWebView webView);

    /**
     * 验证调用者权限
     */
    public ErrorCode verify(Object params,boolean needJsapiAuth, boolean hasPermission);

    /**
     *  api接口class类名的后缀
     */
    String CLASS_SUFFIX = "Api";


}
