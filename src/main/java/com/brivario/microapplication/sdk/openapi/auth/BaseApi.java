/*
 * Exposes authentication and version queries to page JavaScript through @JavascriptInterface
 * methods, each answering through a CompletionHandler with Params success or failure payloads. The
 * token and user-info calls first pass verify with JS API authorization required; the two version
 * calls skip that step. User info and versions are delegated to the AuthBasePlugin created in
 * bindPlugin, while the token comes from an asynchronous request on the VPN utility singleton.
 */
package com.brivario.microapplication.sdk.openapi.auth;

import android.webkit.JavascriptInterface;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.openapi.ApiInterface;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.auth.AuthBasePlugin;
import com.brivario.microapplication.sdk.plugin.auth.IAuthBasePlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;
import com.brivario.teamslib.vpn.yunshu.YunShuVpnUtils;

/**
 * 默认登录方法
 */
public class BaseApi extends ApiInterfaceImp<IAuthBasePlugin> {

    /**
     * Assigned by bindPlugin during the superclass constructor; it has no initializer, so that
     * assignment is not overwritten when this class's own field initializers run afterwards.
     */
    private IAuthBasePlugin iAuthBasePlugin;

    private String authUrl;

    public BaseApi(JSBridgeWebView webView) {
        super(webView);
    }

    @Override
    public IAuthBasePlugin bindPlugin() {
        iAuthBasePlugin = new AuthBasePlugin();
        return iAuthBasePlugin;
    }

    /**
     *  获取用户token
     * @param object
     * @param completionHandler
     */
    @JavascriptInterface
    public void requestAccessToken(Object object, final CompletionHandler<Object> completionHandler){
        // 鉴权
        if (ErrorCode.SUCCESS != verify(object, true, false)) {
            // The inherited verify returns only SUCCESS or JSAPI_NO_AUTH, and any non-success
            // result is reported here as JSAPI_NO_AUTH.
            completionHandler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }
        // 执行方法
        YunShuVpnUtils.Companion.getInstance().getTeamsToken(new ResultCallBack<String>() {
            @Override
            public void onResponse(String response) {
                // The token string from the callback is passed as the success data.
                completionHandler.complete(Params.returnSuccessParams(response));
            }
            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                // Every token error maps to JSAPI_EXECUTE_FAIL; the ErrorCodeResult details are
                // not forwarded.
                completionHandler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            }
        });
    }

    final String defaultUserInfoStr = "{"
            + "\"mdmCode\":\"MDEP001234\","
            + "\"accountName\":\"示例用户\","
            + "\"emCode\":\"JR12345\","
            + "\"email\":\"demo-user@mail.example\","
            + "\"portrait\":\"\","
            + "\"departId\":\"MDOG001234\","
            + "\"departName\":\"后端组\","
            + "\"domainAccount\":\"demo-user\","
            + "\"nickName\":\"demo-user\","
            + "\"sex\":1,"
            + "\"workPlaceCode\":\"1234\","
            + "\"workPlaceName\":\"示例大厦\"}";

    /**
     *  获取用户信息
     * @param params
     * @param completionHandler
     */
    @JavascriptInterface
    public void requestUserInfo(final Object params, final CompletionHandler<Object> completionHandler) {
        // 鉴权
        if (ErrorCode.SUCCESS != verify(params, true, false)) {
            completionHandler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }

        // The user id defaults to the cached current user; a String params replaces it, while any
        // other params type, such as a JSON object, keeps the cached id. The same params object
        // was already parsed by verify for its authorization fields.
        String str = CacheManager.getInstance().getUserId();
        if (params != null) {
            if (params instanceof String){
                str = (String) params;
            }
        }

        // The first argument is passed empty; the plugin reports through IPluginCallback, and the
        // handler completes before the exchange is logged.
        iAuthBasePlugin.requestUserInfo("", str, new IPluginCallback() {
            @Override
            public void onSuccess(Object retValue) {
                completionHandler.complete(Params.returnSuccessParams(retValue));
                // Request and reply are serialized with Gson only for this log line.
                SLog.d("Teams-Log", ApiInterface.TAG,"JSBridge:requestUserInfo，请求参数："+new Gson().toJson(params)+",返回参数："+new Gson().toJson(retValue));
            }

            @Override
            public void onFail(ErrorCode error) {
                // Plugin failures pass their own ErrorCode through, unlike the token path, which
                // collapses every error to one code.
                completionHandler.complete(Params.returnFailParams(error));
                SLog.d("Teams-Log", ApiInterface.TAG,"JSBridge:requestUserInfo，请求参数："+new Gson().toJson(params)+",返回参数："+error.errorMessage);
            }
        });
    }

    /**
     *  获取SDK版本号
     * @param params
     * @param completionHandler
     */
    @JavascriptInterface
    public void requestSdkVersion(final Object params, final CompletionHandler<Object> completionHandler) {
        // No verify step runs before the version calls, so they answer without JS API
        // authorization.
        iAuthBasePlugin.requestSdkVersion("", new IPluginCallback() {
            @Override
            public void onSuccess(Object retValue) {
                completionHandler.complete(Params.returnSuccessParams(retValue));
                SLog.d("Teams-Log", ApiInterface.TAG,"JSBridge:requestSdkVersion，请求参数："+new Gson().toJson(params)+",返回参数："+new Gson().toJson(retValue));
            }

            @Override
            public void onFail(ErrorCode error) {
                completionHandler.complete(Params.returnFailParams(error));
                SLog.d("Teams-Log", ApiInterface.TAG,"JSBridge:requestSdkVersion，请求参数："+new Gson().toJson(params)+",返回参数："+error.errorMessage);
            }
        });
    }

    /**
     *  获取客户端版本号
     * @param params
     * @param completionHandler
     */
    @JavascriptInterface
    public void requestClientVersion(final Object params, final CompletionHandler<Object> completionHandler) {
        // Same flow as requestSdkVersion; only the plugin method differs.
        iAuthBasePlugin.requestClientVersion("", new IPluginCallback() {
            @Override
            public void onSuccess(Object retValue) {
                completionHandler.complete(Params.returnSuccessParams(retValue));
                SLog.d("Teams-Log", ApiInterface.TAG,"JSBridge:requestClientVersion，请求参数："+new Gson().toJson(params)+",返回参数："+new Gson().toJson(retValue));
            }
            @Override
            public void onFail(ErrorCode error) {
                completionHandler.complete(Params.returnFailParams(error));
                SLog.d("Teams-Log", ApiInterface.TAG,"JSBridge:requestClientVersion，请求参数："+new Gson().toJson(params)+",返回参数："+error.errorMessage);
            }
        });
    }
}
