/*
 * Exposes a JavaScript-callable config entry point to the page. It parses the page's auth
 * settings, has the bound auth plugin authenticate on the UI thread, then completes the page's
 * handler with the result. bindPlugin creates the AuthBasePlugin and keeps it in iAuthBasePlugin.
 * Both config and dealConfig call through that field, so bindPlugin must have run before either of
 * them. The page URL that config reads is stored in authUrl, which dealConfig also uses.
 */
package com.brivario.microapplication.sdk.openapi.init;

import android.webkit.JavascriptInterface;

import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.authentication.AuthConfig;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.auth.AuthBasePlugin;
import com.brivario.microapplication.sdk.plugin.auth.IAuthBasePlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import org.json.JSONObject;

/**
 * Typed on IAuthBasePlugin, so bindPlugin returns the auth plugin interface that config calls
 * into.
 */
public class AuthApi extends ApiInterfaceImp<IAuthBasePlugin> {

    // WebView 当前的 Url
    private String authUrl;
    /**
     * Assigned only in bindPlugin and null until then.
     */
    private IAuthBasePlugin iAuthBasePlugin;

    public AuthApi(JSBridgeWebView view) {
        super(view);
    }

    @Override
    public IAuthBasePlugin bindPlugin() {
        // Each call makes a new plugin, and the field keeps the latest one for later config calls.
        iAuthBasePlugin = new AuthBasePlugin();
        return iAuthBasePlugin;
    }

    /**
     * The argument is cast to JSONObject, so any other argument type throws ClassCastException
     * before the handler is completed.
     */
    @JavascriptInterface
    public void config(Object object, final CompletionHandler<Object> handler) {
        SLog.d("Teams-Log",TAG,"config======"+new Gson().toJson(object));
        SLog.d("Teams-Log",TAG,"执行config======"+new Gson().toJson(object),true);
        // Gson maps the JSON text onto the AuthConfig fields, and appId is read from the result
        // below.
        String objToStr = ((JSONObject)object).toString();
        AuthConfig authConfig = new Gson().fromJson(objToStr, AuthConfig.class);
        // WebView methods such as getUrl must run on the UI thread, so the URL read and the plugin
        // call are posted there together.
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Kept in the field so that dealConfig later authenticates against the same page
                // URL.
                authUrl = getWebView().getUrl();
                String appId = authConfig.appId;
                iAuthBasePlugin.config(appId, authUrl, authConfig, new IPluginCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        SLog.d("Teams-Log",TAG,"执行config,鉴权成功,添加openAPI",true);
                        handler.complete(Params.returnSuccessParams(obj));
                        SLog.d("Teams-Log",TAG,"JSBridge:config，请求参数："+new Gson().toJson(object)+",返回参数："+new Gson().toJson(obj));
                    }

                    @Override
                    public void onFail(ErrorCode errorCode) {
                        // The plugin's specific error is only logged here; the page always
                        // receives JSAPI_EXECUTE_FAIL.
                        handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
                        SLog.d("Teams-Log",TAG,"JSBridge:config，请求参数："+new Gson().toJson(object)+",返回参数："+errorCode.errorMessage,true);
                    }
                });
            }
        });
    }

    /**
     * Runs the same plugin config flow as config. On failure with a non-null pluginCallback, the
     * error goes to that callback and the handler is left for the caller to complete. On success
     * the handler is always completed. It uses whatever authUrl the last config call stored.
     */
    private void dealConfig(Object object, String appId, AuthConfig authConfig,
                            final CompletionHandler<Object> handler,final IPluginCallback pluginCallback) {
        iAuthBasePlugin.config(appId, authUrl, authConfig, new IPluginCallback() {
            @Override
            public void onSuccess(Object obj) {
                SLog.d("Teams-Log",TAG,"执行config,鉴权成功,添加openAPI",true);
                handler.complete(Params.returnSuccessParams(obj));
                SLog.d("Teams-Log",TAG,"JSBridge:config，请求参数："+new Gson().toJson(object)+",返回参数："+new Gson().toJson(obj));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                if (pluginCallback != null) {
                    pluginCallback.onFail(errorCode);
                } else {
                    handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
                    SLog.d("Teams-Log",TAG,"JSBridge:config，请求参数："+new Gson().toJson(object)+",返回参数："+errorCode.errorMessage);
                }
            }
        });
    }
}
