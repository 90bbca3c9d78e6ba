/*
 * Contract for native modules that call page JavaScript: a namespace, a bound plugin, and an init
 * step registering that plugin on a WebView.
 */
package com.brivario.microapplication.sdk.openapi;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

public interface ICallJsMethod {
    String TAG = ICallJsMethod.class.getSimpleName();

    /**
     * 获取命名空间
     *
     * @return 命名空间
     */
    public String getNamespace();

    /**
     * 绑定插件对象
     * @return
     */
    IPlugin bindPlugin();


    void init(JSBridgeWebView webView);
}
