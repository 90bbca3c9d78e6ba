/*
 * Lets a web page forward an IM message and hand referenced text into a chat. forwardMessage
 * builds the message content, remembers the callback and starts the forward screen for result
 * under REQUEST_CODE. The host must then route the result to handleActivityResult, which answers
 * that stored callback once with the chosen targets. setT5tReferenceTextMsg answers at once: it
 * either hands the text to the listener when a chat screen is on top, or opens a private
 * conversation with the data in a Bundle. init must run before either call, since both read the
 * listener.
 */
package com.brivario.microapplication.sdk.plugin.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IntentRequestCode;
import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import io.rong.imkit.utils.MessageContentFactory;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagePlugin implements IMessagePlugin {

    private static final String TAG = "MessagePlugin";

    private OnWebViewControlListener listener;
    /**
     * Holds the callback of the forward in progress between forwardMessage and
     * handleActivityResult. A newer forwardMessage call overwrites it, so only the latest caller
     * is answered.
     */
    private IPluginCallback mPluginCallback;
    public MessagePlugin() {
    }


    @Override
    public IPlugin init(JSBridgeWebView webView) {
        this.listener = webView.getWebControlListener();
        return this;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so other plugins sharing the Activity can
        // use their own codes.
        if (requestCode == REQUEST_CODE) {
            if (mPluginCallback != null) {
                final IPluginCallback callback = mPluginCallback;
                // The field is cleared before the callback runs, so a repeated or late result for
                // REQUEST_CODE finds null and cannot answer the same caller twice.
                mPluginCallback = null;
                // 只有 resultCode 为 82 或 86 时才解析转发目标，其余情况返回空列表
                if (resultCode == IntentRequestCode.FORWARD_SUCCESS
                        || resultCode == IntentRequestCode.FORWARD_SUCCESS_RETURN) {
                    callback.onSuccess(parseForwardTargets(data));
                } else {
                    callback.onSuccess(new ArrayList<>());
                }
            }
        }
    }

    /**
     * Request code that ties the forward screen's result back to handleActivityResult.
     */
    private static final int REQUEST_CODE = 105;
    @Override
    public void forwardMessage(String objectName, String msg, IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
        // The factory rebuilds typed content from the object name and JSON. A null result means
        // the pair could not be turned into content, and the caller gets an empty map as its
        // success value.
        MessageContent content = MessageContentFactory.fromObjectNameAndJson(objectName, msg);
        if (content == null) {
            SLog.e("Teams-Log", TAG, "open api forward 消息生成失败");
            if (pluginCallback != null) {
                pluginCallback.onSuccess(new HashMap<>());
            }
            return;
        }
        // The listener's host Activity is preferred. The app's top Activity is the fallback, and
        // if both are null the caller gets an empty map instead of a forward screen.
        Activity origin = listener != null ? listener.getHostActivity() : null;
        if (origin == null) {
            origin = BaseApplication.getTopActivity();
        }
        if (origin == null) {
            SLog.e("Teams-Log", TAG, "open api forward activity 无效");
            if (pluginCallback != null) {
                pluginCallback.onSuccess(new HashMap<>());
            }
        } else {
            // The message uses an empty target id and the PRIVATE type only as a carrier for the
            // content. The forward screen picks the real targets. The object name is set
            // explicitly, so it matches the name the content was built from.
            Message message = Message.obtain("", Conversation.ConversationType.PRIVATE, content);
            message.setObjectName(objectName);
            RouteUtils.routeToForwardActivityForResult(origin, message, true, REQUEST_CODE);
        }
    }

    /**
     * Turns the forward screen's result Intent into a list of maps with "targetId" and "type"
     * keys. A null Intent, or a missing or empty target list, yields an empty list. Null entries
     * are skipped, so a list holding one valid Bundle and one null gives one map. Absent keys fall
     * back to the defaults given in the get calls.
     */
    private List<Map<String, Object>> parseForwardTargets(Intent data) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        ArrayList<Bundle> targetBundles =  data.getParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_RESULT_TARGETS);
        if (targetBundles == null || targetBundles.isEmpty()) {
            return result;
        }
        for (Bundle item : targetBundles) {
            if (item == null) {
                continue;
            }
            Map<String, Object> conversation = new HashMap<>();
            conversation.put("targetId", item.getString(CommonConstant.ForwardConst.FORWARD_TARGET_ID, ""));
            // The conversation type is stored as its int value, defaulting to PRIVATE's value when
            // the Bundle lacks it.
            conversation.put("type", item.getInt(CommonConstant.ForwardConst.FORWARD_CONVERSATION_TYPE, Conversation.ConversationType.PRIVATE.getValue()));
            result.add(conversation);
        }
        return result;
    }
    @Override
    public void setT5tReferenceTextMsg(String msgText, String key,String type, String reportId
            , String subItemId, int displayIndex, int id, String objName, String targetId, IPluginCallback pluginCallback){
        // Without a top Activity, neither path can run, so the caller gets onFail with
        // JSAPI_EXECUTE_FAIL. When one exists, either path ends with onSuccess and an empty map.
        if(BaseApplication.getTopActivity()!=null) {
            String activityName = BaseApplication.getTopActivity().getClass().getSimpleName();
            // The check compares the top Activity's simple class name only, so any class named
            // ChatActivity matches. On this path the listener receives the fields directly, and
            // targetId is not passed on.
            if (!TextUtils.isEmpty(activityName) && TextUtils.equals(activityName, "ChatActivity")) {
                listener.goToCommunicateWithT5t(msgText, key, type, reportId
                        , subItemId, displayIndex, id, objName);
            }else{
                // Off the chat screen, the fields travel as Bundle extras under the
                // ConversationConst keys. The private conversation with targetId is opened from
                // the listener's host Activity.
                Bundle bundle = new Bundle();
                bundle.putString(CommonConstant.ConversationConst.T5T_TEXT, msgText);
                bundle.putString(CommonConstant.ConversationConst.OBJ_NAME, objName);
                bundle.putString(CommonConstant.ConversationConst.T5T_TYPE, type);
                bundle.putString(CommonConstant.ConversationConst.TITLE, key);
                bundle.putString(CommonConstant.ConversationConst.T5T_REPORTID, reportId);
                bundle.putString(CommonConstant.ConversationConst.T5T_SUBITEMID, subItemId);
                bundle.putInt(CommonConstant.ConversationConst.T5T_DISPLAYINDEX, displayIndex);
                bundle.putInt(CommonConstant.ConversationConst.T5T_ID, id);
                RouteUtils.routeToConversationActivity(listener.getHostActivity(), Conversation.ConversationType.PRIVATE, targetId, bundle);
            }
            if (pluginCallback != null) {
                pluginCallback.onSuccess(new HashMap<>());
            }
        } else if (pluginCallback != null) {
            pluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
        }
    }
}
