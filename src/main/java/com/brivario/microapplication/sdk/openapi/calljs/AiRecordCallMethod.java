/*
 * Sends AI-minutes button events from native code into the page of the given JSBridgeWebView. The
 * constructor stores the view. onEvent wraps the button id in a one-entry map and passes it to
 * callJS under biz.aiminutes.onEvent, together with the caller's callback.
 */
package com.brivario.microapplication.sdk.openapi.calljs;

import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.openapi.CallJsMethodImp;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import java.util.HashMap;
import java.util.Map;

public class AiRecordCallMethod extends CallJsMethodImp {

    private static final String METHOD_AI_RECORD_ON_EVENT = "biz.aiminutes.onEvent";
    private JSBridgeWebView mWebView;

    public AiRecordCallMethod(JSBridgeWebView webView) {
        super();
        this.mWebView = webView;
    }


    @Override
    public String getNamespace() {
        return "biz.aiminutes";
    }

    /**
     * 通知AI纪要页面按钮事件
     *
     * @param text 按钮id
     */
    public void onEvent(Object text, ICallback callback) {
        // A null view from the constructor turns every call into a logged no-op, and this method
        // never invokes the callback in that case.
        if(mWebView==null){
            SLog.d("Teams-Log", TAG, "请先执行init()");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("buttonId", text);
        callJS(mWebView, METHOD_AI_RECORD_ON_EVENT, params, callback);
    }


    @Override
    public IPlugin bindPlugin() {
        return null;
    }
}
