/*
 * Exposes a toast call to JavaScript through the JSBridge web view. The page's argument object is
 * read for its content and duration strings and handed to a DialogPlugin. The plugin's callback
 * then answers the page through the CompletionHandler, with a success payload or the failing
 * ErrorCode. The plugin is created in bindPlugin and kept in a field that toast reads later.
 */
package com.brivario.microapplication.sdk.openapi.dialog;

import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.dialog.DialogPlugin;
import com.brivario.microapplication.sdk.plugin.dialog.IDialogPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApi extends ApiInterfaceImp<IDialogPlugin> {
    /**
     * Assigned only in bindPlugin, and toast dereferences it without a null check, so bindPlugin
     * must have run before the first bridge call.
     */
    private DialogPlugin iDialogPlugin;

    public BaseApi(JSBridgeWebView mWebView) {
        super(mWebView);
    }

    @Override
    public IDialogPlugin bindPlugin() {
        iDialogPlugin = new DialogPlugin();
        return iDialogPlugin;
    }

    @JavascriptInterface
    public void toast(final Object data, final CompletionHandler<Object> handler) throws JSONException {
        SLog.d("Teams-Log", TAG, "JSBridge:toast，请求参数：" + new Gson().toJson(data));
        // The cast assumes the bridge delivered a JSONObject; any other argument type throws
        // ClassCastException before the plugin is reached.
        JSONObject jsonObject = (JSONObject) data;
        String content = jsonObject.optString("content");
        // Both values come from optString, so a missing key gives an empty string and a numeric
        // duration such as 3000 arrives as "3000". Nothing is validated before the plugin call.
        String duration = jsonObject.optString("duration");

        iDialogPlugin.toast(content, duration, new IPluginCallback() {
            @Override
            public void onSuccess(Object paramsObject) {
                handler.complete(Params.returnSuccessParams(paramsObject));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }
}
