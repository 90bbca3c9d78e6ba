/*
 * Base for native-to-page calls: a subclass supplies a plugin, registers it with init, and invokes
 * page handlers through callJS. callJS first asks MicroApp whether the page registered the method,
 * then calls it through the WebView's manager and turns the page's JSON reply into an ICallback
 * success or an ErrorCode failure. Both steps are asynchronous, so the callback fires later, and
 * every branch tolerates a null callback.
 */
package com.brivario.microapplication.sdk.openapi;

import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.OnReturnValue;

import java.util.Map;

import org.json.JSONObject;

public abstract class CallJsMethodImp<T extends IPlugin> implements ICallJsMethod {


    /**
     * Plugin registration happens only when this is called, not at construction as in
     * ApiInterfaceImp.
     */
    public void init(JSBridgeWebView webView) {
        T plugin = bindPlugin();
        if (plugin != null) {
            webView.addPlugin(plugin);
            plugin.init(webView);
        }
    }

    /**
     * 调用js方法
     * @param methodName
     * @param params
     * @param callback
     */
    protected void callJS(JSBridgeWebView webView,String methodName, Map<String, Object> params, ICallback callback) {
        // params must be non-null, since this log line calls toString on it.
        Log.d(TAG,"webView onReceived: " +
                "callJS: 请求参数" +
                " methodName："+methodName+" params:"+params.toString());

        MicroApp.hasJavascriptMethod(webView,methodName, new OnReturnValue<Boolean>() {
            @Override
            public void onValue(Boolean retValue) {
                SLog.d("Teams-Log", TAG,"webView onReceived: callJS：hasJavascriptMethod==="+retValue + " : methodName=== "+methodName);
                // A null answer is reported the same way as a method the page has not registered.
                if (retValue == null){
                    if(callback != null){
                        callback.onFail(ErrorCode.JSAPI_REGISTER_NO_METHOD);
                    }
                } else {
                    if (retValue) {//js页面已注册监听
                        if (webView.getManager() != null){
                            // The whole params map travels as the single argument of the page
                            // handler.
                            webView.getManager().callHandler(webView,methodName, new Object[]{params}, new OnReturnValue<Object>() {
                                @Override
                                public void onValue(Object retValue) {
                                    SLog.d("Teams-Log", TAG, new Gson().toJson(retValue));
                                    try{
                                        // The reply must be a JSONObject; any other type, or null,
                                        // throws and is reported as JSAPI_RESPONSE_PARAMS_ERROR. A
                                        // missing code reads as 0, which equals SUCCESS, so a
                                        // reply carrying only data succeeds.
                                        JSONObject jsonObj = (JSONObject) retValue;
                                        int code = jsonObj.optInt("code");
                                        Object data = jsonObj.opt("data");
                                        if(code == ErrorCode.SUCCESS.errorCode){
                                            if(callback != null){
                                                callback.onSuccess(data);
                                            }
                                        } else {
                                            if(callback != null){
                                                // Any non-zero code becomes JSAPI_EXECUTE_FAIL; the
                                                // page's own code is not passed on.
                                                callback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                                            }
                                        }
                                    }catch (Exception e){
                                        if(callback != null){
                                            callback.onFail(ErrorCode.JSAPI_RESPONSE_PARAMS_ERROR);
                                        }
                                    }
                                }
                            });
                        }else {
                            // Without a manager the call cannot be sent, and the failure reuses
                            // the response-error code.
                            if(callback != null){
                                callback.onFail(ErrorCode.JSAPI_RESPONSE_PARAMS_ERROR);
                            }
                        }

                    } else {
                        if(callback != null){
                            callback.onFail(ErrorCode.JSAPI_REGISTER_NO_METHOD);
                        }
                    }
                }
            }
        });
    }

    @Override
    public abstract T bindPlugin();

    /**
     * 回调接口
     */
    public interface ICallback<T>  {
        /**
         * 成功
         */
        void onSuccess(T data);

        /**
         * 失败
         */
        void onFail(ErrorCode errorCode);
    }


}
