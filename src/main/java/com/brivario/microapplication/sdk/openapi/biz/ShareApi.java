/*
 * Lets a page hand content to the native share flow, with no verify check first. nativeShare pulls
 * base64 data, file type, file name and an audio URL out of the request and passes them to the
 * share plugin created in bindPlugin. The plugin's result is then reported back to the page.
 */
package com.brivario.microapplication.sdk.openapi.biz;

import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.biz.ISharePlugin;
import com.brivario.microapplication.sdk.plugin.biz.SharePlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import org.json.JSONObject;

public class ShareApi extends ApiInterfaceImp {

    private ISharePlugin iSharePlugin;

    public ShareApi(JSBridgeWebView webView) {
        super(webView);
    }

    @Override
    public IPlugin bindPlugin() {
        iSharePlugin = new SharePlugin();
        return iSharePlugin;
    }


    /**
     * 外部调用
     */
    @JavascriptInterface
    public void nativeShare(Object object, CompletionHandler<Object> handler) {
        try {
            JSONObject jsonObject = (JSONObject) object;
            // optString returns an empty string for absent keys, so missing fields do not fail
            // here; they reach the plugin as empty values.
            String base64 = jsonObject.optString("base64");
            // Strips a data-URL prefix, so "data:image/png;base64,QUJD" becomes "QUJD". If the
            // text has more than one comma, only the part between the first and second comma is
            // kept.
            if (base64.contains(",")) {
                base64 = base64.split(",")[1];
            }
            String fileType = jsonObject.optString("fileType");
            String fileName = jsonObject.optString("fileName");
            String audioUrl = jsonObject.optString("audioUrl");
            Log.d(TAG, "分享nativeShare: " + GsonUtil.getInstance().objToJson(object));

            iSharePlugin.nativeShare(base64, fileType, fileName,audioUrl, new IPluginCallback() {
                @Override
                public void onSuccess(Object data) {
                    handler.complete(Params.returnSuccessParams(data));
                    SLog.d("Teams-Log",TAG, "JSBridge:nativeShare，请求参数："+new Gson().toJson(object)+ ",返回参数："+data);
                }

                @Override
                public void onFail(ErrorCode code) {
                    handler.complete(Params.returnFailParams(code));
                }
            });
        } catch (Exception e) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_PARAM_ERROR));
        }
    }
}
