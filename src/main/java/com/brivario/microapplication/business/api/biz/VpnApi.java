/*
 * Lets the web page report that a safety password was set. setPwSuc logs the request and posts a
 * SaftyPwdSetSucEvent carrying the request's "type" on the default EventBus, so listeners
 * elsewhere can react; nothing is sent back to the page.
 */
package com.brivario.microapplication.business.api.biz;

import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.business.api.biz.plugin.IVpnPlugin;
import com.brivario.microapplication.business.api.biz.plugin.VpnPlugin;
import com.brivario.microapplication.sdk.MicroAppEvent;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class VpnApi extends ApiInterfaceImp<IVpnPlugin> {

    private IVpnPlugin iVpnPlugin;

    public VpnApi(JSBridgeWebView webview) {
        super(webview);
    }

    @Override
    public IVpnPlugin bindPlugin() {
        iVpnPlugin = new VpnPlugin();
        return iVpnPlugin;
    }

    @JavascriptInterface
    public void setPwSuc(Object data) {
        // A missing "type" is posted as optString's empty string rather than null.
        JSONObject jo = (JSONObject) data;
        SLog.d("Teams-Log", TAG, "JSBridge:setPwSuc，请求参数：" + new Gson().toJson(jo));
        EventBus.getDefault().post(new MicroAppEvent.SaftyPwdSetSucEvent(jo.optString("type")));
    }

}
