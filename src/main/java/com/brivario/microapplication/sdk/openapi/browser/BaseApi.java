/*
 * Exposes browser-shell controls to page JavaScript through the JSBridge: screen orientation and
 * fullscreen, the native navigation bar, the action bar's title, colors and button, reload and
 * back navigation, opening windows and links, closing pages, the external browser, web IPC and
 * status bar style. Most bridge methods log the request, cast the untyped params to the shape they
 * expect (String, Boolean or JSONObject), pull out fields and delegate to the IBrowserBasePlugin
 * created in bindPlugin. The plugin answers through an IPluginCallback, and most methods wrap that
 * success or failure with Params and complete the page's CompletionHandler with it. openLink first
 * checks the calling page's host, and setActionBarButton sends its success back to the page
 * through BrowserActiveCallMethod instead.
 */
package com.brivario.microapplication.sdk.openapi.browser;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.openapi.calljs.BrowserActiveCallMethod;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.browser.BrowserBasePlugin;
import com.brivario.microapplication.sdk.plugin.browser.IBrowserBasePlugin;
import com.brivario.microapplication.sdk.plugin.browser.WebNaviAction;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import org.json.JSONObject;

/**
 * Binds the generic plugin type to IBrowserBasePlugin, so bindPlugin must return a browser plugin.
 */
public class BaseApi extends ApiInterfaceImp<IBrowserBasePlugin> {
    /**
     * Plugin every bridge method calls into; it is set only by bindPlugin, so bindPlugin must have
     * run before the page makes its first call.
     */
    private IBrowserBasePlugin iBrowserBasePlugin;
    /**
     * Kept so openLink can read the current page's host for its domain check.
     */
    private JSBridgeWebView mWebView;
    /**
     * Sends native-side events back into this WebView's page; here it is used only for action bar
     * button clicks.
     */
    private BrowserActiveCallMethod browserActiveCallMethod;

    /**
     * The same WebView goes to the superclass, is stored for host lookups, and is wrapped for
     * calls back into JavaScript.
     */
    public BaseApi(JSBridgeWebView webView) {
        super(webView);
        mWebView = webView;
        browserActiveCallMethod = new BrowserActiveCallMethod(webView);
    }

    /**
     * Creates a new BrowserBasePlugin on each call and stores it in the field before returning it.
     * A second call would replace the plugin that later bridge calls use.
     */
    @Override
    public IBrowserBasePlugin bindPlugin() {
        return iBrowserBasePlugin = new BrowserBasePlugin();
    }

    /**
     * Expects params to be a bare string naming the screen direction, not a JSON object.
     */
    @JavascriptInterface
    public void setScreenOrientation(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:setScreenOrientation，请求参数："+ new Gson().toJson(params));
        // A direct cast, so any non-String params, such as a JSONObject, throws ClassCastException
        // before the plugin is reached.
        String screenDirection = (String) params;
        iBrowserBasePlugin.setScreenOrientation(screenDirection, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }

    /**
     * Expects params to be a bare boolean; the cast throws for any other type.
     */
    @JavascriptInterface
    public void setScreenFull(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:setScreenFull，请求参数："+ new Gson().toJson(params));
        Boolean isFull = (Boolean) params;
        iBrowserBasePlugin.setScreenFull(isFull, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }

    /**
     * Same request shape and plugin call as setScreenFull: a boolean params goes to setScreenFull.
     */
    @JavascriptInterface
    public void toggleFullScreen(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:setScreenFull，请求参数："+ new Gson().toJson(params));
        Boolean isFull = (Boolean) params;
        iBrowserBasePlugin.setScreenFull(isFull, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }


    /**
     * Passes params through uncast, leaving the plugin to interpret whatever value the page sent.
     */
    @JavascriptInterface
    public void toggleNativeNav(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:toggleNativeNav，请求参数："+ new Gson().toJson(params));
        iBrowserBasePlugin.toggleNativeNav(params, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }

    /**
     * Parses the page's JSON into a WebNaviAction with Gson. On success, the plugin's result is
     * forwarded as a button-click event through browserActiveCallMethod rather than through the
     * handler.
     */
    @JavascriptInterface
    public void setActionBarButton(Object params, final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:setActionBarButton，请求参数："+ new Gson().toJson(params));

        JSONObject jsonObject = (JSONObject) params;
        // Round-trips through the JSONObject's string form because Gson maps JSON text, not
        // org.json objects, onto WebNaviAction.
        WebNaviAction webNaviAction = new Gson().fromJson(jsonObject.toString(), WebNaviAction.class);
        iBrowserBasePlugin.setActionBarButton(webNaviAction, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                // Passes null as the second argument, so no completion callback is attached to
                // this click event.
                browserActiveCallMethod.clickActionbarButton(object,null);
            }

            @Override
            public void onFail( ErrorCode errorCode) {

            }
        });
    }

    /**
     * Reads the "title" key; optString returns an empty string when the key is missing, so {} sets
     * an empty title instead of failing.
     */
    @JavascriptInterface
    public void setActionBarTitle(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:setActionBarTitle，请求参数："+new Gson().toJson(params),true);
        JSONObject jsonObject = (JSONObject) params;
        String actionTitle = jsonObject.optString("title");
        iBrowserBasePlugin.setActionBarTitle(actionTitle, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }

    /**
     * Reads "titleColor", while the background and tint color methods read "color". A page sending
     * {"color":"#fff"} here passes an empty string to the plugin.
     */
    @JavascriptInterface
    public void setActionBarTitleColor(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:setActionBarTitle，请求参数："+new Gson().toJson(params));
        JSONObject jsonObject = (JSONObject) params;
        String color = jsonObject.optString("titleColor");
        iBrowserBasePlugin.setActionBarTitleColor(color, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }

    /**
     * Reads the background color from the "color" key; a missing key reaches the plugin as an
     * empty string.
     */
    @JavascriptInterface
    public void setActionBarBgColor(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:setActionBarTitle，请求参数："+new Gson().toJson(params));
        JSONObject jsonObject = (JSONObject) params;
        String color = jsonObject.optString("color");
        iBrowserBasePlugin.setActionBarBgColor(color, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }

    /**
     * Same "color" key as the background method, but delegates to setActionBarTintColor.
     */
    @JavascriptInterface
    public void setActionBarTintColor(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:setActionBarTitle，请求参数："+new Gson().toJson(params));
        JSONObject jsonObject = (JSONObject) params;
        String color = jsonObject.optString("color");
        iBrowserBasePlugin.setActionBarTintColor(color, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }


    /**
     * Takes no params; the page only supplies the completion handler.
     */
    @JavascriptInterface
    public void reloadCurrentPage(final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:reloadCurrentPage");
        iBrowserBasePlugin.reloadCurrentPage(new IPluginCallback() {

            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }
    /**
     * Like reloadCurrentPage, takes no params, but delegates to the plugin's separate reload
     * method.
     */
    @JavascriptInterface
    public void reload(final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:reload");
        iBrowserBasePlugin.reload(new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }
    /**
     * Takes no params and asks the plugin to go back, reporting the plugin's outcome to the page.
     */
    @JavascriptInterface
    public void backToPre(final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"王一JSBridge:backToPre");
        iBrowserBasePlugin.backToPre(new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }

    /**
     * optInt returns 0 when "vpn" is missing or not numeric, so {"url":"a"} opens with vpn 0 and a
     * missing url becomes an empty string.
     */
    @JavascriptInterface
    public void openWindow(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:openWindow，请求参数："+ new Gson().toJson(params));
        JSONObject jsonObject = (JSONObject) params;
        String url = jsonObject.optString("url");
        int vpn = jsonObject.optInt("vpn");
        iBrowserBasePlugin.openWindow(url, vpn, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }

    /**
     * Logs params but does not read them; the plugin always receives false as the first argument.
     */
    @JavascriptInterface
    public void closeWindow(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:closeWindow，请求参数："+ new Gson().toJson(params));
        iBrowserBasePlugin.closeWindow(false, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }

    /**
     * Reads url, title, win_id, openType and vpn, with empty strings and 0 as defaults for missing
     * keys. The request reaches the plugin only if the calling page's host passes verification.
     */
    @JavascriptInterface
    public void openLink(Object params , final CompletionHandler<Object> handler) {
        SLog.d("Teams-Log", TAG ,"JSBridge:openLink，请求参数："+ new Gson().toJson(params));
        JSONObject jsonObject = (JSONObject) params;
        String url = jsonObject.optString("url");
        String title = jsonObject.optString("title");

        String winId = jsonObject.optString("win_id");
        String openType = jsonObject.optString("openType");
        int vpn = jsonObject.optInt("vpn");

        // Host of the page currently loaded in this WebView, looked up by the superclass helper.
        String webViewHost = getWebViewHost(mWebView);
        // url 拦截处理， 判断 js 的请求是否符合安全域的响应，
        Log.d(TAG,"openLink:不对吧openLink的时候不是一个WebView了 "+webViewHost);
        // When the host is empty the check is skipped entirely. Otherwise any result from
        // hostNameVerify other than SUCCESS completes with JSAPI_NO_AUTH and returns without
        // calling the plugin.
        if(!TextUtils.isEmpty(webViewHost) && hostNameVerify(params,webViewHost) != ErrorCode.SUCCESS){
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }
        iBrowserBasePlugin.openLink(url, vpn, title, winId,openType, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }

            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }

    /**
     * Logged under the name quitBrowser but exposed to the page as closePage; the plugin receives
     * false plus the requested next action.
     */
    @JavascriptInterface
    public void closePage(Object params, final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:quitBrowser，请求参数："+ new Gson().toJson(params));
        JSONObject jsonObject = (JSONObject) params;
        // An empty string when the page omits "nextActionType".
        String  nextActionType = jsonObject.optString("nextActionType");
        iBrowserBasePlugin.closePage(false,nextActionType, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });

    }

    /**
     * Forwards only the "url" field; a missing key reaches the plugin as an empty string.
     */
    @JavascriptInterface
    public void openOuterBrowser(Object params, final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:openOuterBrowser，请求参数："+ new Gson().toJson(params));
        JSONObject jsonObject = (JSONObject) params;
        String webUrl = jsonObject.optString("url");
        iBrowserBasePlugin.openOuterBrowser(webUrl, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }

    /**
     * Forwards the url, method and data fields of the request to the plugin's webIpc.
     */
    @JavascriptInterface
    public void webIpc(Object params , final CompletionHandler<Object> handler){
        SLog.d("Teams-Log", TAG ,"JSBridge:webIpc，请求参数："+ new Gson().toJson(params));
        JSONObject jsonObject = (JSONObject) params;
        String url = jsonObject.optString("url");
        String method = jsonObject.optString("method");
        // optJSONObject returns null when "data" is missing or is not an object, for example
        // {"data":"x"}, so the plugin can receive null data.
        JSONObject data = jsonObject.optJSONObject("data");

        iBrowserBasePlugin.webIpc(url, method, data, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }

    /**
     * Logs with Log.d instead of SLog, so this call does not appear in the "Teams-Log" output used
     * by the other methods.
     */
    @JavascriptInterface
    public void setStatusBarStyle(Object params , final CompletionHandler<Object> handler){
        JSONObject jsonObject = (JSONObject) params;
        Log.d(TAG,"图标statusBarAppearance: "+jsonObject.toString());
        // optInt yields 0 both for a missing "style" key and for an explicit 0.
        int statusBarAppearance = jsonObject.optInt("style");
        // A style of 0 completes with success and null data without calling the plugin. For
        // example, {} returns success immediately, while {"style":2} passes 2 on to
        // setStatusBarStyle.
        if(statusBarAppearance == 0){
            //容错
            handler.complete(Params.returnSuccessParams(null));
            return;
        }
        Log.d(TAG,"图标statusBarAppearance: "+statusBarAppearance);
        iBrowserBasePlugin.setStatusBarStyle(statusBarAppearance, new IPluginCallback() {
            @Override
            public void onSuccess(Object object) {
                handler.complete(Params.returnSuccessParams(object));
            }
            @Override
            public void onFail( ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }

}
