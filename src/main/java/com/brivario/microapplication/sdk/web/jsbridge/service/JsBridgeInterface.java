/*
 * Handles every page-to-native API call through call, exposed to JavaScript as _dsbridge. call
 * splits the name into namespace and method, finds the API object in the web view's JsBridge, and
 * reads the callback stub and data from the JSON argument string. It invokes a public
 * @JavascriptInterface method by reflection, either sync, returning the result in its JSON reply,
 * or async, passing a CompletionHandler that later runs the page's callback function. Replies
 * carry code 0 on success or -1 with a Params.returnFailParams payload; when MicroApp.isDebug() is
 * true, failures are also shown as an alert.
 */
package com.brivario.microapplication.sdk.web.jsbridge.service;

import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.openapi.ApiInterface;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.util.Utils;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeInterface extends ApiInterfaceImp {
    private final String TAG = "JsBridgeInterface";

    public JsBridgeInterface(JSBridgeWebView webView) {
        super(webView);
    }

    /**
     * Escapes single quotes so the text fits inside alert('...'): it's becomes it\'s. The literal
     * \n prefix becomes a line break in JavaScript.
     */
    private void printDebugInfo(String info) {
        SLog.d("Teams-Log", TAG, info);
        if (MicroApp.isDebug()) {
            getWebView().getManager().evaluateJavascript(getWebView(), String.format("alert('%s')", "DEBUG ERR MSG:\\n" + info.replaceAll("\\'", "\\\\'")));
        }
    }

    @JavascriptInterface
    public String call(String methodName, String argStr) {
        Log.d(TAG, "webView onReceived: call: methodName:" + methodName + " argStr:" + argStr);

        // Element 0 is used as the namespace and element 1 as the method name; a missing API
        // object is reported only after the arguments are parsed.
        String[] nameStr = Utils.parseNamespace(methodName.trim());
        methodName = nameStr[1];
        ApiInterface jsb = getWebView().getManager().getJavascriptObject(nameStr[0]);

        // 1 once the async form is chosen; the final catch uses it to decide whether to invoke the
        // callback.
        int asyn = 0;

        JSONObject ret = new JSONObject();
        String callbackId = null;
        Object args = null;
        try {
            // argStr must be a JSON object. "_dscbstub" names a global JavaScript function for
            // async replies, and "data" may be any JSON value and is passed on unchanged, or null
            // when absent.
            JSONObject jsonObject = new JSONObject(argStr);
            if (jsonObject.has("_dscbstub")) {
                callbackId = jsonObject.getString("_dscbstub");
            }

            if (jsonObject.has("data")) {
                args = jsonObject.get("data");
            }
        } catch (JSONException e) {
            // Malformed arguments give JSAPI_PARAM_ERROR; no callback can be run because the stub
            // is unknown.
            try {
                ret.put("code", -1);
                ret.put("data", Params.returnFailParams(ErrorCode.JSAPI_PARAM_ERROR));
            } catch (JSONException ex) {
                ex.printStackTrace();
                e.printStackTrace();
                return ret.toString();
            }
            e.printStackTrace();
            printDebugInfo(ret.toString());
            return ret.toString();
        }

        try {
            if (null == jsb) {
                ret.put("code", -1);
                ret.put("data", Params.returnFailParams(ErrorCode.JSAPI_CALL_NO_NAMESPACE));


                // Also notifies the page's callback and deletes it, e.g. stub dscb3 runs
                // "dscb3({...}.data);delete window.dscb3".
                if (callbackId != null) {
                    String script = String.format("%s(%s.data);", callbackId, ret.toString());
                    script += "delete window." + callbackId;
                    getWebView().getManager().evaluateJavascript(getWebView(), script);
                }

                printDebugInfo(ret.toString());
                return ret.toString();
            }

            Class<?> class1 = jsb.getClass();

            Method method = null;

            try {
                // Same probe order as hasNativeMethod: the async form is preferred when both
                // exist.
                method = class1.getMethod(methodName, Object.class,CompletionHandler.class);
                asyn = 1;
            } catch (Exception e) {
                try {
                    method = class1.getMethod(methodName, Object.class);
                } catch (Exception ex) {
                    // no synchronous variant either; handled below
                }
            }

            // Reported only in the return value; the callback stub is not invoked on this path.
            if (method == null) {
                ret.put("code", -1);
                ret.put("data", Params.returnFailParams(ErrorCode.JSAPI_CALL_NO_METHOD));
                SLog.e("Teams-Log", TAG, ret.toString());
                printDebugInfo(ret.toString());
                return ret.toString();
            }
            JavascriptInterface annotation = method.getAnnotation(JavascriptInterface.class);
            // An unannotated method is rejected the same way as a missing one.
            if (annotation == null) {
                ret.put("code", -1);
                ret.put("data", Params.returnFailParams(ErrorCode.JSAPI_CALL_NO_METHOD));
                SLog.e("Teams-Log", TAG, ret.toString());

                printDebugInfo(ret.toString());

                return ret.toString();
            }

            method.setAccessible(true);



            // Sync path: the result goes under "data"; org.json drops the key for a null result,
            // giving {"code":0}.
            if (asyn == 0) {
                Object r = method.invoke(jsb, args);
                ret.put("code", 0);
                ret.put("data",r);
            } else {
                final String _callbackId = callbackId;

                // Async path: call returns "{}" right away, and results reach the page only
                // through this handler.
                method.invoke(jsb, args, new CompletionHandler() {
                    @Override
                    public void complete(Object retValue) {
                        complete(retValue, true);
                    }

                    @Override
                    public void complete() {
                        complete(null, true);
                    }

                    @Override
                    public void setProgressData(Object value) {
                        complete(value, false);
                    }

                    // Each reply builds a new object, e.g. stub dscb7 with setProgressData(50)
                    // runs "dscb7({"code":0,"data":50}.data);". A final complete also appends
                    // "delete window.dscb7". Without a stub nothing is sent.
                    private void complete(Object retValue, boolean isCompleted) {
                        try {



                            JSONObject ret = new JSONObject();
                            ret.put("code", 0);
                            ret.put("data", retValue);
                            if (null != _callbackId) {
                                String script = String.format("%s(%s.data);", _callbackId, ret.toString());
                                if (isCompleted) {
                                    script += "delete window." + _callbackId;
                                }

                                getWebView().getManager().evaluateJavascript(getWebView(), script);
                            }

                        } catch (Exception e) {
                            // Errors while replying are logged and not passed back to the API code
                            // that called complete.
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Any failure during lookup or invocation, including an exception thrown by the API
            // method, becomes JSAPI_EXECUTE_FAIL. The callback runs only for async calls with a
            // stub.
            e.printStackTrace();
            try {
                ret.put("code", -1);
                ret.put("data", Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (asyn == 1 && callbackId != null) {
                String script = String.format("%s(%s.data);", callbackId, ret.toString());
                script += "delete window." + callbackId;
                getWebView().getManager().evaluateJavascript(getWebView(), script);
            }
            SLog.e("Teams-Log", TAG, "call解析：" + ret.toString());
            printDebugInfo(ret.toString());

            return ret.toString();
        }

        // Holds the sync result, or stays "{}" for an async call.
        return ret.toString();
    }

    @Override
    public String getApiNameSpace() {
        // Used both as the JavaScript interface name and as the namespace map key.
        return "_dsbridge";
    }

    @Override
    public IPlugin bindPlugin() {
        return null;
    }

}
