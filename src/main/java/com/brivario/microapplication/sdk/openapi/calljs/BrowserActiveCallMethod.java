/*
 * Pushes browser-page actions from native code into the page of one JSBridgeWebView: going back,
 * pressing an action-bar button, refreshing data, and calling any named JS method. Every public
 * call first checks the view given to the constructor. If that view is null, the call logs and
 * returns without calling back. Otherwise it builds a parameter map and passes it, with the method
 * name and the callback, to callJS.
 */
package com.brivario.microapplication.sdk.openapi.calljs;

import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.openapi.CallJsMethodImp;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class BrowserActiveCallMethod extends CallJsMethodImp {
    public static final String METHOD_NOTIFY_KEY = "t5t.home";
    public static final String METHOD_BASE_NOTIFY_CHANGE = "browser.base.notifyChange";
    /**
     * Ready-made JSON payloads nested under a data object. They are identical except for
     * refreshType, which is add here and read in the next constant.
     */
    public static final String METHOD_BASE_NOTIFY_CHANGE_T5T_ADD = "{\"data\":{\"type\":\"refreshData\",\"refreshType\":\"add\"}}";
    public static final String METHOD_BASE_NOTIFY_CHANGE_T5T_READ = "{\"data\":{\"type\":\"refreshData\",\"refreshType\":\"read\"}}";

    private JSBridgeWebView mWebView;
    private static final String METHOD_BROSWER_BASE_PAGE_GO_BACK = "browser.base.pageGoback";
    private static final String METHOD_BROSWER_BASE_CLICK_ACTIONBAR_BUTTON = "browser.base.setActionBarButton";
    private static final String METHOD_BROSWER_BASE_REFRESH_DATA = "browser.base.refreshData";

    public BrowserActiveCallMethod(JSBridgeWebView webView) {
        super();
        this.mWebView = webView;
    }



    @Override
    public String getNamespace() {
        return "broswer.base";
    }

    /**
     * 页面返回
     * @param callback
     */
    public void pageGoback(ICallback callback) {
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }

        // The go-back call carries no arguments, so an empty map is sent.
        Map<String, Object> params = new HashMap<>();
        callJS(mWebView, METHOD_BROSWER_BASE_PAGE_GO_BACK, params, callback);
    }

    /**
     * 模拟点击actionbar的按钮
     * @param buttonId       {"version":"v21","type":"string","buttonId":"TeamsAIMinutes"}
     * @param callback
     */
    public void clickActionbarButton(Object buttonId,ICallback callback) {
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }

        Map<String, Object> params = new HashMap<>();
        // buttonId is passed through unchanged, for example the object shown in the Javadoc, under
        // the single key buttonId.
        params.put("buttonId", buttonId);
        callJS(mWebView, METHOD_BROSWER_BASE_CLICK_ACTIONBAR_BUTTON, params, callback);
    }

    /**
     * 刷新页面
     *
     * @param callback
     */
    public void refreshData(ICallback callback) {
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        callJS(mWebView, METHOD_BROSWER_BASE_REFRESH_DATA, params, callback);
    }

    /**
     * 任意js调用
     * @param methodName
     * @param text
     * @param callback
     */
    public void callJsMethod(String methodName,Object text,ICallback callback) {
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }
        // Only a JSONObject argument contributes parameters, and only its top-level keys are
        // copied, one by one. For example, {"a":1,"b":{"c":2}} yields a→1 and b→ the nested
        // JSONObject, left unconverted. Any other type of text, including null, sends an empty
        // map.
        Map<String, Object> params = new HashMap<>();
        if (text instanceof JSONObject) {
            JSONObject object = (JSONObject) text;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, object.opt(key));
            }
        }
        Log.d(TAG,"webView onReceived: callJsMethod t5t");
        callJS(mWebView, methodName, params, callback);
    }


    @Override
    public IPlugin bindPlugin() {
        return null;
    }
}
