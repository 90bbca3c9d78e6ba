/*
 * Lets a web page forward content and send a reference message through a MessagePlugin. Both
 * handlers first require the web view's control listener, captured once at construction, and a
 * host activity that passes SystemUtil.checkContextValid. They then run the inherited verify
 * check, pull typed fields out of the JSON argument and hand them to the plugin, whose callback
 * completes the page's CompletionHandler. forward answers bad input with a success payload of
 * null, while reference rejects it with JSAPI_PARAM_ERROR.
 */
package com.brivario.microapplication.sdk.openapi.im;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.openapi.ApiInterfaceImp;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.plugin.message.IMessagePlugin;
import com.brivario.microapplication.sdk.plugin.message.MessagePlugin;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.microapplication.sdk.web.jsbridge.service.CompletionHandler;
import com.brivario.microapplication.sdk.web.jsbridge.service.Params;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageApi extends ApiInterfaceImp<IMessagePlugin> {
    /**
     * Hides any TAG inherited through ApiInterfaceImp, so this class's log lines carry
     * "MessageApi".
     */
    private static final String TAG = "MessageApi";
    private final OnWebViewControlListener listener;
    IMessagePlugin iMessagePlugin;

    public MessageApi(JSBridgeWebView webView) {
        super(webView);
        // Read once here; if the web view had no listener at this point, every forward and
        // reference call fails with JSAPI_EXECUTE_FAIL.
        listener = webView.getWebControlListener();
    }

    @Override
    public IMessagePlugin bindPlugin() {
        iMessagePlugin = new MessagePlugin();
        return iMessagePlugin;
    }

    @JavascriptInterface
    public void forward(final Object data, final CompletionHandler<Object> handler) throws JSONException {
        if (listener == null || !SystemUtil.checkContextValid(listener.getHostActivity())) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        // A null argument is not treated as an error here: the page receives a success payload
        // with null data.
        if (data == null) {
            handler.complete(Params.returnSuccessParams(null));
            return;
        }
        if (verify(data, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        JSONObject jsonObject = (JSONObject) data;
        String type = jsonObject.optString("type");
        Object content = jsonObject.opt("content");
        // content must be an actual JSON string: {"type":"text","content":"hi"} is forwarded, but
        // an object or number as content, or an empty type, ends in a logged error and a null
        // success payload.
        if (!(content instanceof String) || TextUtils.isEmpty(type)) {
            SLog.e("Teams-Log", TAG, "open api forward 参数不对");
            handler.complete(Params.returnSuccessParams(null));
            return;
        }
        iMessagePlugin.forwardMessage(type, (String) content, new IPluginCallback() {
            @Override
            public void onSuccess(Object paramsObject) {
                handler.complete(Params.returnSuccessParams(paramsObject));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                // A plugin failure is also answered as success with null data, so the ErrorCode is
                // not passed on to the page.
                handler.complete(Params.returnSuccessParams(null));
            }
        });

    }

    @JavascriptInterface
    public void reference(final Object data, final CompletionHandler<Object> handler) throws JSONException {
        if (listener == null || !SystemUtil.checkContextValid(listener.getHostActivity())) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        if (data == null) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_PARAM_ERROR));
            return;
        }
        if (verify(data, true, false) != ErrorCode.SUCCESS) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_EXECUTE_FAIL));
            return;
        }
        JSONObject jsonObject = (JSONObject) data;
        String targetId = jsonObject.optString("targetId");
        if (TextUtils.isEmpty(targetId)) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_PARAM_ERROR));
            return;
        }

        // The expected shape nests two levels: {targetId, content:{objName, content:{text, type,
        // title, reportId, subItemId, displayIndex, t5tId}}}. targetId, both content objects and a
        // non-empty text are required, and each missing piece gives JSAPI_PARAM_ERROR.
        JSONObject contentObj = jsonObject.optJSONObject("content");
        if (contentObj == null) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_PARAM_ERROR));
            return;
        }
        // objName is not checked, so an absent value is passed on as an empty string.
        String objName = contentObj.optString("objName");
        JSONObject content = contentObj.optJSONObject("content");
        if (content == null) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_PARAM_ERROR));
            return;
        }
        String text = content.optString("text");
        if (TextUtils.isEmpty(text)) {
            handler.complete(Params.returnFailParams(ErrorCode.JSAPI_PARAM_ERROR));
            return;
        }

        String type = content.optString("type");
        String title = content.optString("title");
        String reportId = content.optString("reportId");
        String subItemId = content.optString("subItemId");
        // Missing numeric fields become 0 through optInt, and the optional strings above become
        // empty.
        int displayIndex = content.optInt("displayIndex");
        int t5tId = content.optInt("t5tId");
        iMessagePlugin.setT5tReferenceTextMsg(text, title, type, reportId, subItemId, displayIndex, t5tId, objName, targetId, new IPluginCallback() {
            @Override
            public void onSuccess(Object paramsObject) {
                handler.complete(Params.returnSuccessParams(paramsObject));
            }

            @Override
            public void onFail(ErrorCode errorCode) {
                handler.complete(Params.returnFailParams(errorCode));
            }
        });
    }
}
