/*
 * Lets a page open the host app's article-share screen. shareArticle reads four string fields from
 * the request and routes to the share flow through the activity supplied by the web view's control
 * listener. No plugin is bound, and no verify check runs before the method acts.
 */
package com.brivario.microapplication.sdk.openapi.biz;

import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import io.rong.imkit.utils.RouteUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficeApi extends ApiInterfaceImp {
    private JSBridgeWebView mWebView;
    private OnWebViewControlListener listener;

    public OfficeApi(JSBridgeWebView webView) {
        super(webView);
        this.mWebView = webView;
        // Captured once at construction, so a listener set on the web view later is not seen by
        // this class.
        listener = mWebView.getWebControlListener();
    }

    @Override
    public IPlugin bindPlugin() {
        return null;
    }


    @JavascriptInterface
    public void shareArticle(Object object, CompletionHandler<Object> handler){
        SLog.d("Teams-Log",TAG, "JSBridge:shareArticle，请求参数："+new Gson().toJson(object));
        try {
            JSONObject data = (JSONObject) object;
            // getString throws JSONException when a key is absent, so url, title, imageUri and
            // content are all required; if any one is missing the page gets JSAPI_PARAM_ERROR.
            String url = data.getString("url");
            String title = data.getString("title");
            String imageUri = data.getString("imageUri");
            String content = data.getString("content");
            if (listener != null && listener.getHostActivity() != null){
                RouteUtils.routeToShareArticleByUrl(listener.getHostActivity() ,url,title,imageUri,content);
                // Success is reported as soon as routing has been started, not when the user
                // finishes sharing.
                handler.complete(Params.returnSuccessParams(null));
            } else {
                handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SLog.d("Teams-Log",TAG, "JSBridge:shareArticle，请求参数："+new Gson().toJson(object) + ",解析异常："+e.getMessage(),true);
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_PARAM_ERROR));
        }
    }
}
