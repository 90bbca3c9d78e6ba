/*
 * Pushes recording event maps to JavaScript in up to two bound web views: emit sends to the owner
 * view and emitDetail to the host view. Views are held by weak references, so a collected or
 * never-bound view turns a push into a logged no-op. Before each push, the emitter asks the page
 * asynchronously whether it has registered the onEvent handler, and calls the handler only if it
 * has.
 */
package com.brivario.microapplication.nodependency;

import android.util.Log;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.OnReturnValue;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Ai灵记纪事件推送
 * 负责将事件通过 biz.aiminutes.onEvent 推到H5，
 * 分别推给 owner（emit）与 host（emitDetail）绑定的 Web。
 */
public final class AiMinutesBridgeEmitter {

    private static final String TAG = "AiMinutesBridgeEmitter";
    /** 接收Ai灵记纪事件推送函数的方法名称 */
    private static final String METHOD_ON_EVENT = "biz.aiminutes.onEvent";



    /**
     * Holder idiom: the single emitter is created on the first getInstance call.
     */
    private static final class Holder {
        private static final AiMinutesBridgeEmitter INSTANCE = new AiMinutesBridgeEmitter();
    }

    public static AiMinutesBridgeEmitter getInstance() {
        return Holder.INSTANCE;
    }


    /** owner 绑定的 Web。 */
    private WeakReference<JSBridgeWebView> ownerWebViewRef;

    /** host 绑定的 Web，用于事件详情通道。 */
    private WeakReference<JSBridgeWebView> hostWebViewRef;

    private AiMinutesBridgeEmitter() {
    }

    /** owner 绑定。 */
    public void bindOwner(JSBridgeWebView webView) {
        // A null view is ignored, so any earlier binding stays in place instead of being cleared.
        if (webView == null) {
            return;
        }
        ownerWebViewRef = new WeakReference<>(webView);

    }

    /** host 绑定。 */
    public void bindHost(JSBridgeWebView webView) {
        if (webView == null) {
            return;
        }
        hostWebViewRef = new WeakReference<>(webView);
    }

    /** 仅当前仍绑定的是本 Web 时释放 owner。 */
    public void clearOwnerIf(JSBridgeWebView webView) {
        JSBridgeWebView o = getOwner();
        // Because the check compares identity, a page being torn down cannot clear a newer view
        // that was bound after it.
        if (o != null && o == webView) {
            ownerWebViewRef = null;
        }
    }

    /** 仅当前仍绑定的是本 Web 时释放 host。 */
    public void clearHostIf(JSBridgeWebView webView) {
        JSBridgeWebView h = getHost();
        if (h != null && h == webView) {
            hostWebViewRef = null;
        }
    }

    public JSBridgeWebView getOwner() {
        // Returns null if the owner was never bound, was cleared, or has been garbage collected.
        return ownerWebViewRef != null ? ownerWebViewRef.get() : null;
    }

    public JSBridgeWebView getHost() {
        return hostWebViewRef != null ? hostWebViewRef.get() : null;
    }

    /** 推送到 owner。 */
    public void emit(Map<String, Object> eventData) {
        emitTo(getOwner(), eventData);
    }

    /** 推送到 host。 */
    public void emitDetail(Map<String, Object> eventData) {
        emitTo(getHost(), eventData);
    }

    private void emitTo(JSBridgeWebView jsBridgeWebView, Map<String, Object> eventData) {
        if (jsBridgeWebView == null || eventData == null) {
            Log.d(TAG, "Ai灵记纪听 emitTo: webView == null || eventData == null");
            return;
        }

        Log.d(TAG, "Ai灵记纪听emitTo: " + GsonUtil.getInstance().objToJson(eventData));

        final JSBridgeWebView webView = jsBridgeWebView;

        // The answer arrives in a callback. The event map is then sent as the handler's only
        // argument, and no return value is awaited.
        MicroApp.hasJavascriptMethod(webView, METHOD_ON_EVENT, new OnReturnValue<Boolean>() {
            @Override
            public void onValue(Boolean aBoolean) {
                if (aBoolean != null && aBoolean && webView.getManager() != null) {
                    webView.getManager().callHandler(webView, METHOD_ON_EVENT, new Object[]{eventData}, null);

                } else {
                    // Either the page has no such handler or the bridge manager is null, so the
                    // event is dropped and its "event" key is logged.
                    SLog.d("Teams-Log", TAG, "onEvent not registered, drop event=" + eventData.get("event"), true);
                }

            }
        });
    }
}
