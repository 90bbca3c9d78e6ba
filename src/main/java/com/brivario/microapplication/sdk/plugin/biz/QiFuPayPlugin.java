/*
 * Forwards payment requests from the page to PayManager, running against the WebView's host
 * activity. init must run first to capture the control listener. Without it, or when the listener
 * has no host activity, both calls fail immediately with JSAPI_EXECUTE_FAIL. PayManager replies
 * through a Kotlin Function3 of success flag, error code and message, which each call turns into
 * onSuccess(true) or the two-argument onFail.
 */
package com.brivario.microapplication.sdk.plugin.biz;

import android.content.Intent;
import android.text.TextUtils;

import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.teamslib.pay.PayManager;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

public class QiFuPayPlugin implements IQiFuPayPlugin {

    private IPluginCallback mPluginCallback;
    private OnWebViewControlListener listener;
    @Override
    public void bindAlipay(IPluginCallback callback) {
        // Checked before anything else, because PayManager is built from the host activity.
        if (listener == null || listener.getHostActivity() == null) {
            callback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL.errorCode,ErrorCode.JSAPI_EXECUTE_FAIL.errorMessage);
            return;
        }
        // A new PayManager is created for each call, bound to the current host activity.
        PayManager payManager = new PayManager(listener.getHostActivity());
        payManager.bindAlipay(new Function3<Boolean, Integer, String, Unit>() {
            @Override
            public Unit invoke(Boolean isSuccess, Integer errorCode, String errorMsg) {
                if (isSuccess) {
                    callback.onSuccess(true);
                } else {
                    // A null or empty message becomes "", so the callback never receives null from
                    // this path.
                    callback.onFail(errorCode, TextUtils.isEmpty(errorMsg) ? "" : errorMsg);
                }
                return null;
            }
        });
    }
    @Override
    public void pay(Object params, IPluginCallback callback) {
        if (listener == null || listener.getHostActivity() == null) {
            callback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL.errorCode,ErrorCode.JSAPI_EXECUTE_FAIL.errorMessage);
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        // params must be a JSONObject. optString yields "" and optInt yields 0 for missing keys,
        // so absent fields reach PayManager as those defaults.
        JSONObject object = (JSONObject) params;
        String amount = object.optString("amount");
        int conversationType = object.optInt("conversationType");
        String targetId = object.optString("targetId");
        int type = object.optInt("type");
        int num = object.optInt("num");
        // The map keys mirror the JSON keys one for one.
        map.put("amount", amount);
        map.put("conversationType", conversationType);
        map.put("targetId",targetId);
        map.put("type", type);
        map.put("num",num);
        String coverImage = object.optString("coverImage");
        String msgCoverImage = object.optString("msgCoverImage");
        String packetCoverImage = object.optString("packetCoverImage");
        String receiverId = object.optString("receiverId");
        String wishes = object.optString("wishes");
        map.put("coverImage", coverImage);
        map.put("msgCoverImage", msgCoverImage);
        map.put("packetCoverImage", packetCoverImage);
        map.put("receiverId", receiverId);
        map.put("wishes", wishes);
        // The payment request is built only after all ten fields have been copied into the map.
        PayManager payManager = new PayManager(listener.getHostActivity());
        payManager.pay(map, new Function3<Boolean, Integer, String, Unit>() {
            @Override
            public Unit invoke(Boolean isSuccess, Integer errorCode, String errorMsg) {
                if (isSuccess) {
                    callback.onSuccess(true);
                } else {
                    callback.onFail(errorCode, errorMsg);
                }
                return null;
            }
        });
    }

    @Override
    public IPlugin init(JSBridgeWebView view) {
        // This listener is what both the bind call and pay check before doing any work.
        listener = view.getWebControlListener();
        return this;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
