/*
 * Relays a web page's request to receive messages to a SubscribePlugin. The argument supplies an
 * appId and a messageTypes string. The plugin's callback turns success or an ErrorCode failure
 * into the payload sent back through the CompletionHandler, and the request and outcome are logged
 * afterwards. The plugin is created in bindPlugin and kept for later calls.
 */
package com.brivario.microapplication.sdk.openapi.im;

import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.openapi.ApiInterface;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.subscribe.ISubscribePlugin;
import com.brivario.microapplication.sdk.plugin.subscribe.SubscribePlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeApi extends ApiInterfaceImp<ISubscribePlugin> {
    /**
     * Assigned only in bindPlugin and used by receiveMessage without a null check, so binding must
     * come first.
     */
    private ISubscribePlugin iSubscribePlugin;

    public SubscribeApi(JSBridgeWebView mWebView) {
        super(mWebView);
    }

    @Override
    public ISubscribePlugin bindPlugin() {
        iSubscribePlugin = new SubscribePlugin();
        return iSubscribePlugin;
    }

    @JavascriptInterface
    public void receiveMessage(final Object data, final CompletionHandler<Object> handler) throws JSONException {
        // A null argument is rejected with JSAPI_PARAM_ERROR before verify runs; a failed verify
        // gives JSAPI_EXECUTE_FAIL instead.
        if (data == null) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_PARAM_ERROR));
            return;
        }
        if (verify(data, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        JSONObject jsonObject = (JSONObject) data;
        String appId = jsonObject.optString("appId");
        // Both fields are read with optString and passed on unchecked: a missing key sends an
        // empty string, and a non-string messageTypes such as an array is coerced to its JSON
        // text.
        String messageTypes = jsonObject.optString("messageTypes");
        iSubscribePlugin.receiveMessage(appId, messageTypes, new IPluginCallback() {
            @Override
            public void onSuccess(Object paramsObject) {
                handler.complete(Params.returnSuccessParams(paramsObject));
                SLog.d("Teams-Log", ApiInterface.TAG, "JSBridge:receiveMessage，请求参数：" + new Gson().toJson(data) + ",返回参数：" + new Gson().toJson(Params.returnSuccessParams(paramsObject)));

            }

            @Override
            public void onFail(ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
                SLog.d("Teams-Log", ApiInterface.TAG, "JSBridge:receiveMessage，请求参数：" + new Gson().toJson(data) + ",返回参数：" + errorCode.errorMessage);

            }
        });
    }
}
