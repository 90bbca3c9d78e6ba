/*
 * Bridges two payment calls from a page to a QiFuPay plugin: authBinding starts binding through
 * bindAlipay, and payment forwards the request object to pay. Both run the same gate in order: the
 * inherited verify check, a host-name check against the web view's current host, and a check that
 * the host activity is still valid. The first failing step completes the handler and stops the
 * call. If all checks pass, the plugin's success data, or its code and message, is passed back as
 * the result.
 */
package com.brivario.microapplication.sdk.openapi.biz;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.biz.IQiFuPayPlugin;
import com.brivario.microapplication.sdk.plugin.biz.QiFuPayPlugin;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

public class QiFuPayApi extends ApiInterfaceImp {
    private JSBridgeWebView mWebView;
    private IQiFuPayPlugin iQiFuPayPlugin;
    /**
     * Taken from the web view at construction and used here only to reach the host activity for
     * the validity check.
     */
    private OnWebViewControlListener listener;

    public QiFuPayApi(JSBridgeWebView webView) {
        super(webView);
        this.mWebView = webView;
        listener = mWebView.getWebControlListener();
    }

    @Override
    public IPlugin bindPlugin() {
        iQiFuPayPlugin = new QiFuPayPlugin();
        return iQiFuPayPlugin;
    }

    /**
     * 绑定支付宝
     *
     * @param object
     * @param handler
     */
    @JavascriptInterface
    public void authBinding(Object object, CompletionHandler<Object> handler) {
        if (verify(object, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }
        // The request is matched against the page's host only when a host name is found. An empty
        // or null host skips hostNameVerify, and the call goes straight on to the activity check.
        String webHostName = getWebViewHost(mWebView);
        Log.d(TAG, "openLink authBinding: object:"+ object.toString() + " webHostName:"+webHostName);
        if (!TextUtils.isEmpty(webHostName) && hostNameVerify(object,webHostName) != ErrorCode.SUCCESS){
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }

        // An invalid host activity stops the call with JSAPI_EXECUTE_FAIL before the plugin is
        // reached.
        if (!SystemUtil.checkContextValid(listener.getHostActivity())) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        // Unlike payment, this call does not pass the request object to the plugin; the object is
        // used only by the checks above.
        iQiFuPayPlugin.bindAlipay(new IPluginCallback() {
            @Override
            public void onSuccess(Object data) {
                handler.complete(Params.returnSuccessParams(data));
                SLog.d("Teams-Log",TAG, "JSBridge:nativeShare，请求参数："+new Gson().toJson(object)+ ",返回参数："+data);
            }

            @Override
            public void onFail(int code, String errMsg) {
                handler.complete(Params.returnFailParams(code,errMsg));
            }
        });
    }


    @JavascriptInterface
    public void payment(Object object, CompletionHandler<Object> handler) {
        if (verify(object, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }

        String webHostName = getWebViewHost(mWebView);
        Log.d(TAG, "openLink payment: object:"+ object.toString() + " webHostName:"+webHostName);
        if (!TextUtils.isEmpty(webHostName) && hostNameVerify(object,webHostName) != ErrorCode.SUCCESS){
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }

        if (!SystemUtil.checkContextValid(listener.getHostActivity())) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        // The whole request object goes to pay unchanged, and none of its fields are read in this
        // method.
        iQiFuPayPlugin.pay(object, new IPluginCallback() {
            @Override
            public void onSuccess(Object data) {
                handler.complete(Params.returnSuccessParams(data));
                SLog.d("Teams-Log",TAG, "JSBridge:nativeShare，请求参数："+new Gson().toJson(object)+ ",返回参数："+data);
            }

            @Override
            public void onFail(int code, String errMsg) {
                handler.complete(Params.returnFailParams(code,errMsg));
            }
        });
    }

}
