/*
 * Keeps the native side of the bridge for one web view. It holds a namespace-to-API map that the
 * bridge interfaces search when the page calls in, and a map from call id to OnReturnValue for
 * native-to-page calls awaiting replies. A queue holds outgoing calls while a page loads.
 * callHandler numbers each call, records its handler, and either queues it or sends it at once as
 * a window._handleMessageFromNative script; newCallList starts queueing and dispatchStartupQueue,
 * run on the page's dsinit, flushes and ends it. Replies arrive through
 * InnerJsBridgeInterface.returnValue, which reads and removes handlers here. Scripts always run on
 * the UI thread.
 */
package com.brivario.microapplication.sdk.web.jsbridge;

import android.annotation.TargetApi;
import android.util.Log;

import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.openapi.ApiInterface;
import com.brivario.microapplication.sdk.openapi.browser.BaseApi;
import com.brivario.microapplication.sdk.openapi.init.AuthApi;
import com.brivario.microapplication.sdk.web.jsbridge.service.CallInfo;
import com.brivario.microapplication.sdk.web.jsbridge.service.InnerJsBridgeInterface;
import com.brivario.microapplication.sdk.web.jsbridge.service.JavascriptCloseWindowListener;
import com.brivario.microapplication.sdk.web.jsbridge.service.JsBridgeInterface;
import com.brivario.microapplication.sdk.web.jsbridge.service.OnReturnValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JsBridge {
    private static final String TAG = "JsBridge";

    /**
     * A null namespace is stored under ""; only one object per namespace, and the last one added
     * wins.
     */
    private Map<String, ApiInterface> javaScriptNamespaceInterfaces = new HashMap<>();

    /**
     * An entry stays until a reply marked complete removes it; calls made without a handler never
     * get one.
     */
    private Map<Integer, OnReturnValue> handlerMap = new HashMap<Integer, OnReturnValue>();

    private JavascriptCloseWindowListener javascriptCloseWindowListener;

    /**
     * Non-null means a page is loading and outgoing calls are queued; null means they are sent
     * immediately.
     */
    private ArrayList<CallInfo> callInfoList;

    /**
     * Pre-incremented, so the first call gets id 1. It is never reset, so ids keep growing across
     * page loads.
     */
    private int callID = 0;

    /**
     * Each bridge object is both added as a JavaScript interface under its namespace and stored in
     * the namespace map, so it is reachable directly and through _dsbridge.call. Two different
     * BaseApi classes are registered, one via its fully qualified name.
     */
    public void addDefaultJavascriptObject(JSBridgeWebView webView) {
        InnerJsBridgeInterface innerJsBridgeInterface = new InnerJsBridgeInterface(webView);
        JsBridgeInterface jsBridgeInterface = new JsBridgeInterface(webView);
        webView.addJavascriptInterface(innerJsBridgeInterface, innerJsBridgeInterface.getApiNameSpace());
        webView.addJavascriptInterface(jsBridgeInterface, jsBridgeInterface.getApiNameSpace());
        addOpenAPI(innerJsBridgeInterface);
        addOpenAPI(jsBridgeInterface);
        addOpenAPI(new BaseApi(webView));
        addOpenAPI(new com.brivario.microapplication.sdk.openapi.dialog.BaseApi(webView));
        addOpenAPI(new AuthApi(webView));
    }

    public void addOpenAPI(ApiInterface apiInterface) {
        SLog.d("Teams-Log", TAG, "添加的ApiInterface命名空间:" + apiInterface.getApiNameSpace(), true);
        addJavascriptObject(apiInterface, apiInterface.getApiNameSpace());
    }


    /**
     * Shares the object lock with dispatchStartupQueue, so the queue check-and-add here cannot
     * interleave with the flush-and-clear there.
     */
    public synchronized <T> void callHandler(JSBridgeWebView webView, String method, Object[] args, OnReturnValue<T> handler) {
        // For example, the first call foo with args {1} yields callbackId 1, method "foo" and data
        // "[1]".
        CallInfo callInfo = new CallInfo(method, ++this.callID, args);

        // The handler is stored before the call is sent, so a fast reply always finds it.
        if (handler != null) {
            handlerMap.put(callInfo.callbackId, handler);
        }

        Log.d(TAG, "webView onReceived: callHandler(callInfoList != null): " + (callInfoList == null ? false : true));

        if (callInfoList != null) {
            callInfoList.add(callInfo);
        } else {
            this.dispatchJavascriptCall(webView, callInfo);
        }
    }

    public void callHandler(JSBridgeWebView webView, String method, Object[] args) {
        this.callHandler(webView, method, args, null);
    }

    public <T> void callHandler(JSBridgeWebView webView, String method, OnReturnValue<T> handler) {
        this.callHandler(webView, method, new Object[0], handler);
    }

    /**
     * Posts to the UI thread; _loadUrl posts once more before loading.
     */
    public void loadUrl(final JSBridgeWebView webView, final String url) {
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                _loadUrl(webView, url);
            }
        });
    }

    public void _loadUrl(final JSBridgeWebView webView, final String url) {
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // A script URL is loaded as is, while any other URL first starts a new queue so
                // calls made during the load wait for dsinit.
                if (url != null && url.startsWith("javascript:")) {
                    webView.loadUrl(url);
                } else {
                    callInfoList = new ArrayList<>();
                    webView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Runs the script on the UI thread without a result callback.
     */
    public void evaluateJavascript(final JSBridgeWebView webView, final String script) {
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                _evaluateJavascript(webView, script);
            }
        });

    }

    /**
     * WebView.evaluateJavascript exists from API level 19.
     */
    @TargetApi(19)
    private void _evaluateJavascript(JSBridgeWebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * A null namespace maps to ""; a null object stores nothing and leaves any earlier entry in
     * place.
     */
    private void addJavascriptObject(ApiInterface object, String namespace) {
        String name;
        if (null != namespace) {
            String namespaceObj = namespace;
            name = namespaceObj;
        } else {
            name = "";
        }

        if (null != object) {
            this.javaScriptNamespaceInterfaces.put(name, object);
        }

    }

    /**
     * Applies the same null-to-"" rule, so a lookup with null finds the object registered with a
     * null namespace; unknown namespaces give null.
     */
    public ApiInterface getJavascriptObject(String namespace) {
        String name;
        if (null != namespace) {
            String namespaceObj = namespace;
            name = namespaceObj;
        } else {
            name = "";
        }

        return this.javaScriptNamespaceInterfaces.get(name);
    }

    public void removeJavascriptObject(String namespace) {
        String name;
        if (null != namespace) {
            String namespaceObj = namespace;
            name = namespaceObj;
        } else {
            name = "";
        }

        this.javaScriptNamespaceInterfaces.remove(name);
    }

    public void setJavascriptCloseWindowListener(JavascriptCloseWindowListener javascriptCloseWindowListener) {
        this.javascriptCloseWindowListener = javascriptCloseWindowListener;
    }

    public JavascriptCloseWindowListener getJavascriptCloseWindowListener() {
        return javascriptCloseWindowListener;
    }

    /**
     * Sends the queued calls in the order they were queued, then nulls the queue so later calls go
     * straight to the page. Does nothing when no queue exists.
     */
    public synchronized void dispatchStartupQueue(JSBridgeWebView webView) {
        if (callInfoList != null) {
            for (CallInfo callInfo : callInfoList) {
                this.dispatchJavascriptCall(webView, callInfo);
            }

            callInfoList = null;
        }

    }

    /**
     * Asks the page's own _hasJavascriptMethod about handlerName; the answer arrives later through
     * existCallback.
     */
    public void hasJavascriptMethod(JSBridgeWebView webView, String handlerName, OnReturnValue<Boolean> existCallback) {
        this.callHandler(webView, "_hasJavascriptMethod", new Object[]{handlerName}, existCallback);
    }

    private void dispatchJavascriptCall(JSBridgeWebView webView, CallInfo info) {
        // Produces e.g.
        // window._handleMessageFromNative({"method":"foo","callbackId":3,"data":"[1]"}).
        String script = String.format("window._handleMessageFromNative(%s)", info.toString());
        this.evaluateJavascript(webView, script);
    }


    /**
     * Replaces any existing queue, so calls still waiting in it are discarded.
     */
    public void newCallList() {
        callInfoList = new ArrayList<>();
    }

    /**
     * Ignored when no queue is active.
     */
    public void addToCallList(CallInfo callInfo) {
        if (callInfoList != null)
            callInfoList.add(callInfo);
    }

    public synchronized void putToHandlerMap(Integer id, OnReturnValue onReturnValue) {
        if (handlerMap != null)
            handlerMap.put(id, onReturnValue);
    }

    /**
     * Returns null when no handler is stored for the id.
     */
    public synchronized OnReturnValue getReturnValueById(int id) {
        if (handlerMap != null)
            return handlerMap.get(id);
        return null;
    }

    public synchronized void removeReturnValueById(int id) {
        if (handlerMap != null)
            handlerMap.remove(id);
    }
}
