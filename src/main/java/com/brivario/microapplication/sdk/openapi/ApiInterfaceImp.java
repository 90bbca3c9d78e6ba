/*
 * Base for bridge API modules tied to one JSBridgeWebView. Construction logs the derived
 * namespace, then adds the subclass's plugin to the WebView and initializes it when bindPlugin
 * returns one. verify then checks requests for JS API authorization, and hostNameVerify compares
 * them with the host of the page URL that MicroApp maps back from the WebView.
 */
package com.brivario.microapplication.sdk.openapi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.authentication.JSAPIAuth;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

/**
 * 平台插件方法对外暴露类
 */
public abstract class ApiInterfaceImp<T extends IPlugin> implements ApiInterface {

    private final JSBridgeWebView mWebView;

    /**
     * bindPlugin and getApiNameSpace run before the subclass constructor body and field
     * initializers, so a field they set keeps its value only if it has no initializer of its own.
     */
    public ApiInterfaceImp(JSBridgeWebView webView) {
        mWebView = webView;
        SLog.d("Teams-Log","ApiInterfaceImp","namespace:"+getApiNameSpace()+"==="+getClass().getSimpleName()+"注册成功");
        T plugin = bindPlugin();
        if (plugin != null) {
            webView.addPlugin(plugin);
            plugin.init(webView);
        }
    }

    public JSBridgeWebView getWebView() {
        return mWebView;
    }

    @Override
    public String getWebViewHost(JSBridgeWebView webView) {
        if (webView == null) {
            return "";
        }
        String url = MicroApp.getUrlByReverseMap(webView);
        if (TextUtils.isEmpty(url)) {
            Log.d(TAG,"openlink getWebViewHost: url为空");
            return "";
        }
        try {
            Uri uri = Uri.parse(url);
            // Only a URL with both a scheme and a host yields the host; a bare path or a parse
            // exception gives the empty string.
            if (uri != null
                    && !TextUtils.isEmpty(uri.getScheme())
                    && !TextUtils.isEmpty(uri.getHost())) {
                return uri.getHost();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public String getApiNameSpace() {
        String classFullName = this.getClass().getName();
        // The last case-sensitive match of the suffix marks the cut: ...auth.BaseApi becomes
        // ...auth.base after lowercasing, and its last two segments give auth.base.
        int index = classFullName.lastIndexOf(CLASS_SUFFIX);
        if (index != -1) {
            String[] space = classFullName.substring(0, index).toLowerCase().split("\\.");
            if (space.length > 0) {
                return space[space.length - 2] + "." + space[space.length - 1];
            }
        }
        return "";
    }

    @Override
    public ErrorCode verify(Object params,boolean needJsapiAuth, boolean hasPermission) {
         if (needJsapiAuth){
            String[] arr = Params.parseRequestParams(params);
             // Fields 2 and 3 of the parsed request take precedence when both are non-empty;
             // otherwise fields 0 and 1 go to JSAPIAuth, and a false result becomes JSAPI_NO_AUTH.
             if (!TextUtils.isEmpty(arr[2]) && !TextUtils.isEmpty(arr[3])){
               return JSAPIAuth.getInstance().verify(arr[2],arr[3])?ErrorCode.SUCCESS:ErrorCode.JSAPI_NO_AUTH;
             }else {
                 return JSAPIAuth.getInstance().verify(arr[0],arr[1])?ErrorCode.SUCCESS:ErrorCode.JSAPI_NO_AUTH;
             }
        }else if (hasPermission){

        }
        return ErrorCode.SUCCESS;
    }

    public ErrorCode hostNameVerify(Object params,String webViewHost){
        String[] arr = Params.parseRequestParams(params);
        // Field 4 of the parsed request must equal the WebView host exactly, and an empty value on
        // either side fails.
        if (!TextUtils.isEmpty(arr[4]) && !TextUtils.isEmpty(webViewHost)){
            return TextUtils.equals(arr[4],webViewHost)?ErrorCode.SUCCESS:ErrorCode.JSAPI_NO_AUTH;
        }else {
            return ErrorCode.JSAPI_NO_AUTH;
        }
    }

    @Override
    public abstract T bindPlugin();
}
