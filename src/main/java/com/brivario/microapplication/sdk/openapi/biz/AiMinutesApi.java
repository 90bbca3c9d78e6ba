/*
 * Exposes three JavaScript-callable entry points on the bridged web view that forward record,
 * status and schedule requests to an AI minutes plugin and relay the plugin's callback result back
 * to the page. Each method runs the same steps in order: the inherited verify check, then a check
 * that bindPlugin has created the plugin, then the plugin call. Whichever of these stages ends the
 * flow is the one that completes the CompletionHandler.
 */
package com.brivario.microapplication.sdk.openapi.biz;

import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.openapi.calljs.AiRecordCallMethod;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.biz.AiMinutesPlugin;
import com.brivario.microapplication.sdk.plugin.biz.IAiMinutesPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

public class AiMinutesApi extends ApiInterfaceImp {
    private JSBridgeWebView mWebView;
    /**
     * Set only by bindPlugin. Until bindPlugin runs, every entry point answers JSAPI_EXECUTE_FAIL
     * instead of calling the plugin.
     */
    private IAiMinutesPlugin aiMinuterPlugin;

    public AiMinutesApi(JSBridgeWebView webView) {
        super(webView);
        this.mWebView = webView;
        new AiRecordCallMethod(this.mWebView);
    }

    @Override
    public IPlugin bindPlugin() {
        aiMinuterPlugin = new AiMinutesPlugin();
        return aiMinuterPlugin;
    }

    @JavascriptInterface
    public void record(Object object, CompletionHandler<Object> handler) {

        // Any result other than ErrorCode.SUCCESS from the inherited check is reported to the page
        // as JSAPI_NO_AUTH, whatever code verify actually returned.
        if (verify(object, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }

        if (aiMinuterPlugin == null) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        SLog.d("Teams-Log", TAG, "Ai灵记aiRecordMinutes: " + GsonUtil.getInstance().objToJson(object),true);
        // The whole request object is passed through unchanged. The plugin's success payload, or
        // its code and message, becomes the page's result.
        aiMinuterPlugin.aiRecordMinutes(object, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                SLog.d("Teams-Log", TAG, "Ai灵记aiRecordMinutes JSBridge:onSuccess返回："+GsonUtil.getInstance().objToJson(object),true);
                handler.complete(Params.returnSuccessParams(object));
            }

            @Override
            public void onFail(int code, String msg) {
                SLog.d("Teams-Log", TAG, "Ai灵记aiRecordMinutes onFail返回 code："+code+" msg:"+msg,true);
                handler.complete(Params.returnFailParams(code, msg));
            }
        });
    }

    @JavascriptInterface
    public void status(Object object, CompletionHandler<Object> handler) {

        if (verify(object, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }

        if (aiMinuterPlugin == null) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }

        Log.d(TAG, "Ai灵记status: " + GsonUtil.getInstance().objToJson(object));
        // Only the verification step uses the request object; the status query itself takes no
        // parameters from the page.
        aiMinuterPlugin.aiRecordStatus(new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }

            @Override
            public void onFail(int code, String msg) {
                handler.complete(Params.returnFailParams(code, msg));
            }
        });
    }

    @JavascriptInterface
    public void schedules(Object object, CompletionHandler<Object> handler) {

        if (verify(object, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }

        if (aiMinuterPlugin == null) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }


        Log.d(TAG, "Ai灵记schedules: " + GsonUtil.getInstance().objToJson(object));
        // As with status, the schedule query is made without request parameters, and its success
        // payload is wrapped by Params.returnSuccessParams.
        aiMinuterPlugin.scheduleMeetingData(new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                // The success wrapper is built a second time here just for the log line; the
                // handler receives a separate instance.
                Log.d(TAG, "Ai灵记schedules: onSuccess: " + Params.returnSuccessParams(object));
                handler.complete(Params.returnSuccessParams(object));
            }

            @Override
            public void onFail(int code, String msg) {
                handler.complete(Params.returnFailParams(code, msg));
            }
        });
    }


}
