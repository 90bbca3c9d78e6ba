/*
 * Exposed under the _dsb namespace for bridge housekeeping rather than app features. The page can
 * ask whether a native method exists, ask the hosting Activity to go back, signal with dsinit that
 * it is ready so queued native calls are flushed, and deliver replies to native-to-page calls with
 * returnValue. All shared state lives in the web view's JsBridge, reached through
 * getWebView().getManager(). The casts to JSONObject expect obj to be the parsed data value that
 * JsBridgeInterface.call passes in.
 */
package com.brivario.microapplication.sdk.web.jsbridge.service;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.openapi.ApiInterface;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.util.Utils;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class InnerJsBridgeInterface extends ApiInterfaceImp {
    private final String TAG = "InnerJsBridgeInterface";

    public InnerJsBridgeInterface(JSBridgeWebView webView) {
        super(webView);
    }

    /**
     * obj needs string fields "name" and "type", or getString throws. The API is found by the
     * namespace part of the name, then the method is probed: first the async form (Object,
     * CompletionHandler), then the sync form (Object). "all" accepts either, "asyn" only async and
     * "syn" only sync; any other type gives false. For example, an annotated foo(Object) alone
     * answers true for "syn" and false for "asyn".
     */
    @JavascriptInterface
    public boolean hasNativeMethod(Object obj) throws JSONException {

        JSONObject jsonObject = (JSONObject) obj;
        String methodName = jsonObject.getString("name").trim();
        String type = jsonObject.getString("type").trim();

        SLog.d("Teams-Log", TAG, "hasNativeMethod: methodName：" + methodName + " type：" + type, true);

        String[] nameStr = Utils.parseNamespace(methodName);

        SLog.d("Teams-Log", TAG, "hasNativeMethod: methodName：" + methodName + " nameStr[0]：" + nameStr[0] + " nameStr[1]：" + nameStr[1], true);
        if (getWebView() != null) {
            SLog.d("Teams-Log", TAG, "hasNativeMethod: methodName：" + methodName + " webview存在", true);
            if (getWebView().getManager() != null) {
                SLog.d("Teams-Log", TAG, "hasNativeMethod: methodName：" + methodName + " manager存在", true);
            }
        }
        ApiInterface jsb = getWebView().getManager().getJavascriptObject(nameStr[0]);

        SLog.d("Teams-Log", TAG, "hasNativeMethod: methodName：" + methodName + " jsb：" + (jsb != null), true);
        if (jsb != null) {
            Class<?> class1 = jsb.getClass();
            Method method = null;
            // Becomes true only when the two-argument form exists; that form wins when both are
            // declared.
            boolean asyn = false;
            try {
                method = class1.getMethod(nameStr[1], Object.class,CompletionHandler.class);
                asyn = true;
            } catch (Exception e) {
                try {
                    method = class1.getMethod(nameStr[1], Object.class);
                } catch (Exception ex) {
                    method = null;
                }
            }

            SLog.d("Teams-Log", TAG, "hasNativeMethod: method!=null:" + (method!=null), true);
            if (method != null) {
                JavascriptInterface annotation = method.getAnnotation(JavascriptInterface.class);
                SLog.d("Teams-Log", TAG, "hasNativeMethod: method!=null---annotation！=null:" + (annotation!=null), true);
                // A public method without @JavascriptInterface counts as absent.
                if (annotation == null)
                    return false;
                if ("all".equals(type)
                        || (asyn && "asyn".equals(type))
                        || (!asyn && "syn".equals(type)))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns null at once; the close runs later on the UI thread. The page goes back unless a
     * close listener exists and returns false, and only when the view's context is an Activity.
     */
    @JavascriptInterface
    public String closePage(final Object returnValue) throws JSONException {
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            public void run() {
                if (getJavascriptCloseWindowListener() == null || getJavascriptCloseWindowListener().onClose()) {
                    Context context = getWebView().getContext();
                    if (context instanceof Activity) {
                        ((Activity) context).onBackPressed();
                    }
                }

            }
        });
        return null;
    }

    private JavascriptCloseWindowListener getJavascriptCloseWindowListener() {
        return getWebView().getManager().getJavascriptCloseWindowListener();
    }

    @JavascriptInterface
    public void disableJavascriptDialogBlock(Object obj) throws JSONException {
        // getBoolean throws JSONException if "disable" is missing or not a boolean.
        JSONObject jsonObject = (JSONObject)obj;
        jsonObject.getBoolean("disable");

    }

    /**
     * The page's ready signal: sends every call queued while it loaded. The argument is ignored.
     */
    @JavascriptInterface
    public void dsinit(Object obj) {
        getWebView().getManager().dispatchStartupQueue(getWebView());
    }

    /**
     * Runs on the UI thread. "id" and "complete" are required and "data" is optional, giving null
     * when absent. The handler is removed only on a complete reply, so progress replies can reach
     * it many times; unknown ids are ignored and JSON errors are only logged.
     */
    @JavascriptInterface
    public void returnValue(final Object obj) {
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = (JSONObject)obj;
                try {
                    int id = jsonObject.getInt("id");
                    boolean complete = jsonObject.getBoolean("complete");
                    OnReturnValue retValue = getWebView().getManager().getReturnValueById(id);
                    Object data = null;
                    if (jsonObject.has("data")) {
                        data = jsonObject.get( "data");
                    }
                    if (retValue != null) {
                        retValue.onValue(data);
                        if(complete){
                            getWebView().getManager().removeReturnValueById(id);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public String getApiNameSpace() {
        // Used both as the JavaScript interface name and as the namespace map key.
        return "_dsb";
    }

    @Override
    public IPlugin bindPlugin() {
        return null;
    }
}
