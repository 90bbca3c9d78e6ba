/*
 * Exposes two JavaScript bridge calls that let the web page look up chat messages by their UId,
 * passing the work to a TaskPlugin created in bindPlugin. Each call first checks the request
 * through the base class verify, and on any result other than SUCCESS it replies at once with
 * JSAPI_NO_AUTH. Otherwise it reads "messageUId" from the JSON request and hands it to the plugin.
 * The plugin's success or failure callback then becomes a bridge reply built by Params, and the
 * request and reply are logged each time.
 */
package com.brivario.microapplication.business.api.biz;

import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.business.api.biz.plugin.ITaskPlugin;
import com.brivario.microapplication.business.api.biz.plugin.TaskPlugin;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskApi extends ApiInterfaceImp<ITaskPlugin> {

    /**
     * Set only by bindPlugin, and both bridge methods call through it, so they depend on
     * bindPlugin having run first.
     */
    private ITaskPlugin iTaskPlugin;

    public TaskApi(JSBridgeWebView webview) {
        super(webview);
    }

    @Override
    public ITaskPlugin bindPlugin() {
        iTaskPlugin = new TaskPlugin();
        return iTaskPlugin;
    }

    /**
     * 根据messageUId查询消息（多个messageUId用逗号分隔），合并后上传并返回会话信息与合并文件地址
     * request : {"messageUId":"messageUId"}
     */
    @JavascriptInterface
    public void getTaskMessageById(Object object, final CompletionHandler<Object> handler) throws JSONException {
        if (super.verify(object, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            SLog.d("Teams-Log", TAG, "JSBridge:getTaskMessageById，请求参数：" + new Gson().toJson(object) + ",返回参数：" + ErrorCode.JSAPI_NO_AUTH.errorMessage);
            return;
        }

        // The request is expected to be a JSONObject. A missing "messageUId" gives optString's
        // empty string, which still becomes a one-element list, so the plugin's empty-list check
        // is not reached from here.
        JSONObject innerJo = (JSONObject) object;
        String messageUIdString = innerJo.optString("messageUId");
        List<String> messageUIDs = new ArrayList<>();
        // Example: "u1,u2" splits into [u1, u2], while "u1" with no comma is added whole.
        // String.split drops trailing empty pieces, so "u1," gives [u1].
        if (messageUIdString.contains(",")) {
            messageUIDs.addAll(Arrays.asList(messageUIdString.split(",")));
        } else {
            messageUIDs.add(messageUIdString);
        }

        // The reply is sent only from the plugin's callback, which may arrive after this method
        // has returned.
        iTaskPlugin.getTaskCombineMessageByUID(messageUIDs, new IPluginCallback<Object>() {

            @Override
            public void onSuccess(Object result) {
                SLog.d("Teams-Log", TAG, "JSBridge:getTaskMessageById，请求参数：" + new Gson().toJson(object) + ",返回参数：" + new Gson().toJson(Params.returnSuccessParams(result)));
                handler.complete(Params.returnSuccessParams(result));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                SLog.d("Teams-Log", TAG, "JSBridge:getTaskMessageById，请求参数：" + new Gson().toJson(object) + ",返回参数：" + errorCode.errorMessage);
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }

    /**
     * 根据messageUId查询消息是否存在
     * request : {"messageUId":"xxxxxxxx"}
     * response: {"exists":1}
     */
    @JavascriptInterface
    public void queryMessageExists(Object object, final CompletionHandler<Object> handler) throws JSONException {
        if (super.verify(object, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            SLog.d("Teams-Log", TAG, "JSBridge:queryMessageExists，请求参数：" + new Gson().toJson(object) + ",返回参数：" + ErrorCode.JSAPI_NO_AUTH.errorMessage);
            return;
        }

        JSONObject innerJo = (JSONObject) object;
        String messageUId = innerJo.optString("messageUId");

        // The plugin answers with a map holding "exists" as 1 or 0, and a failed lookup comes back
        // through onFail.
        iTaskPlugin.queryMessageExists(messageUId, new IPluginCallback<Object>() {

            @Override
            public void onSuccess(Object result) {
                SLog.d("Teams-Log", TAG, "JSBridge:queryMessageExists，请求参数：" + new Gson().toJson(object) + ",返回参数：" + new Gson().toJson(Params.returnSuccessParams(result)));
                handler.complete(Params.returnSuccessParams(result));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                SLog.d("Teams-Log", TAG, "JSBridge:queryMessageExists，请求参数：" + new Gson().toJson(object) + ",返回参数：" + errorCode.errorMessage);
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }

}
