/*
 * Bridges contact-picking and conversation actions from a web page to a ContactPlugin. A typical
 * exposed method logs the request, runs the inherited verify check and unpacks the JSON argument
 * into plain Java values. It then calls one plugin method, whose IPluginCallback turns success or
 * an ErrorCode failure into the success or fail payload sent back through the CompletionHandler.
 * The plugin is created in bindPlugin and held in a field the handlers read. The web view is also
 * kept so selectPeople can look up the page's host for a permission check.
 */
package com.brivario.microapplication.sdk.openapi.im;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.openapi.ApiInterface;
import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.contact.ContactPlugin;
import com.brivario.microapplication.sdk.plugin.contact.IContactPlugin;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactApi extends ApiInterfaceImp<IContactPlugin> {
    /**
     * Set only by bindPlugin; the handlers call through it without a null check, so binding must
     * come before any bridge call.
     */
    IContactPlugin iContactPlugin;
    /**
     * Kept alongside the base class's copy so selectPeople can ask for the current page host.
     */
    JSBridgeWebView mWebView;

    public ContactApi(JSBridgeWebView mWebView) {
        super(mWebView);
        this.mWebView = mWebView;
    }

    @Override
    public IContactPlugin bindPlugin() {
        iContactPlugin = new ContactPlugin();
        return iContactPlugin;
    }

    @JavascriptInterface
    public void select(final Object data, final CompletionHandler<Object> handler) throws JSONException {
        SLog.d("Teams-Log", TAG, "openLink JSBridge:select，请求参数：" + new Gson().toJson(data));
        // A failed verify is always reported as JSAPI_EXECUTE_FAIL, whatever code verify returned,
        // and the plugin is not reached.
        if (verify(data, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        // The cast assumes the bridge passed a JSONObject; any other type throws
        // ClassCastException out of the method.
        JSONObject jsonObject = (JSONObject) data;
        String toSelect = jsonObject.optString("type");
        // an empty type counts as multi-select
        boolean isMulti = true;
        // Once a type is present, only the exact, case-sensitive "multi" keeps multi-select:
        // "single" and "MULTI" both give false.
        if(!TextUtils.isEmpty(toSelect)){
            isMulti = toSelect.equals("multi");
        }
        // optInt gives 0 when unfold is missing or not numeric, and the value is passed to the
        // plugin unchanged.
        int unfold = jsonObject.optInt("unfold");
        // A missing or non-array pickedUserIds yields an empty list; each element is turned into a
        // string with optString, so a number 42 becomes "42".
        JSONArray pickedArray = jsonObject.optJSONArray("pickedUserIds");
        List<String> pickedIds = new ArrayList<>();
        if (pickedArray != null && pickedArray.length() != 0) {
            for (int i = 0; i < pickedArray.length(); i++) {
                String pickedId = pickedArray.optString(i);
                pickedIds.add(pickedId);
            }
        }
        // Both callback branches complete the handler first and log afterwards, echoing the
        // original request next to the result.
        iContactPlugin.select(isMulti, unfold, pickedIds, new IPluginCallback() {
            @Override
            public void onSuccess(Object paramsObject) {
                handler.complete(Params.returnSuccessParams(paramsObject));
                SLog.d("Teams-Log", ApiInterface.TAG, "JSBridge:selectPeople，请求参数：" + new Gson().toJson(data) + ",返回参数：" + new Gson().toJson(Params.returnSuccessParams(paramsObject)));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
                SLog.d("Teams-Log", ApiInterface.TAG, "JSBridge:selectPeople，请求参数：" + new Gson().toJson(data) + ",返回参数：" + errorCode.errorMessage);
            }
        });
    }

    @JavascriptInterface
    public void selectPeople(final Object data, final CompletionHandler<Object> handler) throws JSONException {

        SLog.d("Teams-Log", TAG, "openLink JSBridge:selectPeople，请求参数：" + new Gson().toJson(data));
        if (verify(data, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        JSONObject jsonObject = (JSONObject) data;
        // Unlike select, this reads a boolean flag rather than a type string: a missing isMulti
        // defaults to true, so an empty object opens a multi-select picker.
        boolean isMulti = jsonObject.optBoolean("isMulti", true);

        //  校验域名权限
        String webHostName = getWebViewHost(mWebView);
        Log.d(TAG, "openLink selectPeople: webHostName:" + webHostName);
        // The permission check runs only when a host is found. An empty host skips it and goes
        // straight to the picker, while a non-empty host that fails hostNameVerify is answered
        // with JSAPI_NO_AUTH.
        if (!TextUtils.isEmpty(webHostName) && hostNameVerify(data, webHostName) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_NO_AUTH));
            return;
        }

        JSONArray pickedArray = jsonObject.optJSONArray("pickedUserIds");
        List<String> pickedIds = new ArrayList<>();
        if (pickedArray != null && pickedArray.length() != 0) {
            for (int i = 0; i < pickedArray.length(); i++) {
                String pickedId = pickedArray.optString(i);
                pickedIds.add(pickedId);
            }
        }

        // No unfold value is sent here, unlike select; only the mode and the preselected ids reach
        // the plugin.
        iContactPlugin.selectPeople(isMulti, pickedIds, new IPluginCallback() {

            @Override
            public void onSuccess(Object paramsObject) {
                handler.complete(Params.returnSuccessParams(paramsObject));
                SLog.d("Teams-Log", ApiInterface.TAG, "JSBridge:selectPeople，请求参数：" + new Gson().toJson(data) + ",返回参数：" + new Gson().toJson(Params.returnSuccessParams(paramsObject)));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
                SLog.d("Teams-Log", ApiInterface.TAG, "JSBridge:selectPeople，请求参数：" + new Gson().toJson(data) + ",返回参数：" + errorCode.errorMessage);
            }
        });
    }

    @JavascriptInterface
    public void selectGroupMembers(final Object data, final CompletionHandler<Object> handler) throws JSONException {
        if (verify(data, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        JSONObject jsonObject = (JSONObject) data;
        String type = jsonObject.optString("type");
        // The default is the opposite of select: a missing or empty type means single-select, and
        // only "multi" turns multi-select on.
        boolean isMulti = !TextUtils.isEmpty(type) && type.equals("multi");

        // Unlike the opt calls, getString throws JSONException when targetId is absent, and that
        // exception leaves the method before the plugin is called.
        String targetId = jsonObject.getString("targetId");
        JSONArray pickedArray = jsonObject.optJSONArray("pickedUserIds");
        List<String> pickedIds = new ArrayList<>();
        if (pickedArray != null && pickedArray.length() != 0) {
            for (int i = 0; i < pickedArray.length(); i++) {
                String pickedId = pickedArray.optString(i);
                pickedIds.add(pickedId);
            }
        }
        // excludeIds is collected the same way as pickedUserIds and falls back to an empty list.
        JSONArray excludeArray = jsonObject.optJSONArray("excludeIds");
        List<String> excludeIds = new ArrayList<>();
        if (excludeArray != null && excludeArray.length() != 0) {
            for (int i = 0; i < excludeArray.length(); i++) {
                String excludeId = excludeArray.optString(i);
                excludeIds.add(excludeId);
            }
        }

        // The argument order is picked ids, then excluded ids, then the group target id.
        iContactPlugin.selectGroupMembers(isMulti, pickedIds, excludeIds, targetId, new IPluginCallback() {
            @Override
            public void onSuccess(Object paramsObject) {
                SLog.d("Teams-Log", ApiInterface.TAG, "selectGroupMembers方法执行成功", true);
                handler.complete(Params.returnSuccessParams(paramsObject));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }

    @JavascriptInterface
    public void selectPeopleAndShare(final Object data, final CompletionHandler<Object> handler) throws JSONException {
        SLog.d("Teams-Log", TAG, "JSBridge:selectPeopleAndShare，请求参数：" + new Gson().toJson(data));
        if (verify(data, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
    }

    @JavascriptInterface
    public void openConversation(final Object data, final CompletionHandler<Object> handler) throws JSONException {
        SLog.d("Teams-Log", TAG, "startConversation======" + new Gson().toJson(data));
        if (verify(data, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        JSONObject jsonObject = (JSONObject) data;
        String targetId = jsonObject.optString("targetId");
        // A missing conversationType is sent as 0 by optInt, and a missing messageUId or invId
        // becomes an empty string.
        int conversationType = jsonObject.optInt("conversationType");
        String messageUId = jsonObject.optString("messageUId");
        String invId = jsonObject.optString("invId");
        // The plugin takes invId before messageUId, the reverse of the order in which they are
        // read above.
        iContactPlugin.startConversation(targetId, conversationType, invId, messageUId, new IPluginCallback() {
            @Override
            public void onSuccess(Object paramsObject) {
                handler.complete(Params.returnSuccessParams(paramsObject));
                SLog.d("Teams-Log", ApiInterface.TAG, "JSBridge:startConversation，请求参数：" + new Gson().toJson(data) + ",返回参数：" + new Gson().toJson(Params.returnSuccessParams(paramsObject)));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
                SLog.d("Teams-Log", ApiInterface.TAG, "JSBridge:startConversation，请求参数：" + new Gson().toJson(data) + ",返回参数：" + errorCode.errorMessage);

            }
        });
    }

    @JavascriptInterface
    public void createGroupChat(final Object data, final CompletionHandler<Object> handler) throws JSONException {
        SLog.d("Teams-Log", TAG, "createGroupChat======" + new Gson().toJson(data));
        if (verify(data, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        JSONObject jsonObject = (JSONObject) data;
        jsonObject.optBoolean("isMulti");
        JSONArray pickedArray = jsonObject.optJSONArray("pickedUserIds");
        List<String> pickedIds = new ArrayList<>();
        // A missing array gives an empty list, so the plugin can be asked to create a group with
        // no picked members.
        if (pickedArray != null) {
            for (int i = 0; i < pickedArray.length(); i++) {
                String pickedId = pickedArray.optString(i);
                pickedIds.add(pickedId);
            }
        }
        // Only the member ids reach the plugin; the outcome is mapped to success or fail payloads
        // in the same way as the other calls.
        iContactPlugin.createGroupChat(pickedIds, new IPluginCallback() {
            @Override
            public void onSuccess(Object paramsObject) {
                handler.complete(Params.returnSuccessParams(paramsObject));
                SLog.d("Teams-Log", ApiInterface.TAG, "JSBridge:createGroupChat，请求参数：" + new Gson().toJson(data) + ",返回参数：" + new Gson().toJson(Params.returnSuccessParams(paramsObject)));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                SLog.d("Teams-Log", ApiInterface.TAG, "JSBridge:createGroupChat，请求参数：" + new Gson().toJson(data) + ",返回参数：" + errorCode.errorMessage);
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }
}
