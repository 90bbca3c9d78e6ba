/*
 * Turns push notifications and payloads delivered outside the normal message flow into call
 * messages. The object name picks which call type Gson parses from the push data, the JSON copy of
 * the content that ZJCallManager attaches to invites and terminates. Arrived and clicked
 * notifications are rebuilt into Message objects and passed to ZJCallManager.receiveMessage, which
 * bypasses its router's age and background checks. The payload handlers go straight to the
 * incoming float box instead. notificationId keeps the last invite notification so that a later
 * terminate can clear it.
 */
package io.rong.callkit.zj;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.callkit.message.ZJCallInviteMessage;
import io.rong.callkit.message.ZJCallSTerminateMessage;
import io.rong.callkit.message.ZJMeetingCallInviteMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushNotificationMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class ZJCallPushReceiverManager {
    /**
     * Overwritten by each invite notification and left set after a terminate has used it.
     */
    public String notificationId;

    /**
     * Only the target id, sender, private type and parsed content are copied into the rebuilt
     * message. An unknown object name leaves the content null, and receiveMessage then matches
     * none of its branches.
     */
    public void onNotificationMessageArrived(PushNotificationMessage message) {
        Message receivedMessage = new Message();
        receivedMessage.setTargetId(message.getTargetId());
        String objectName = message.getObjectName();
        MessageContent messageContent = null;
        if (TextUtils.equals(objectName, "ZJ:VCInvite")) {
            messageContent = new Gson().fromJson(message.getPushData(), ZJCallInviteMessage.class);
            notificationId = message.getNotificationId();
        } else if (TextUtils.equals(objectName, "ZJ:MeetingCallInvite")) {
            messageContent = new Gson().fromJson(message.getPushData(), ZJMeetingCallInviteMessage.class);
            notificationId = message.getNotificationId();
        } else if (TextUtils.equals(objectName, "ZJ:VSTMsg")) {
            messageContent = new Gson().fromJson(message.getPushData(), ZJCallSTerminateMessage.class);
            // Before any invite notification has arrived, there is no id to clear and the call is
            // skipped.
            if (notificationId != null) {
                RongPushClient.clearNotificationById(BaseApplication.getContext(), Integer.valueOf(notificationId));
            }
        }
        receivedMessage.setContent(messageContent);
        receivedMessage.setSenderUserId(message.getSenderId());
        if (message.getConversationType() == RongPushClient.ConversationType.PRIVATE) {
            receivedMessage.setConversationType(Conversation.ConversationType.PRIVATE);
        }
        ZJCallManager.getInstance().receiveMessage(receivedMessage);
    }

    public void onNotificationMessageClicked(PushNotificationMessage message) {
        Message receivedMessage = new Message();
        receivedMessage.setTargetId(message.getTargetId());
        MessageContent messageContent;
        // The push object name picks the content type. The terminate parse also runs when the
        // invite parse throws.
        try {
            messageContent = TextUtils.equals(message.getObjectName(), "ZJ:VSTMsg")
                    ? new Gson().fromJson(message.getPushData(), ZJCallSTerminateMessage.class)
                    : new Gson().fromJson(message.getPushData(), ZJCallInviteMessage.class);
        } catch (Exception e) {
            messageContent = new Gson().fromJson(message.getPushData(), ZJCallSTerminateMessage.class);
        }
        receivedMessage.setContent(messageContent);
        receivedMessage.setSenderUserId(message.getSenderId());
        if (message.getConversationType() == RongPushClient.ConversationType.PRIVATE) {
            receivedMessage.setConversationType(Conversation.ConversationType.PRIVATE);
        }
        // Taps are dispatched only while the manager is IDLE. Any object name other than the
        // terminate name is parsed as a call invite, so a tapped meeting invite arrives as
        // ZJCallInviteMessage.
        if ((messageContent instanceof ZJCallInviteMessage || messageContent instanceof ZJCallSTerminateMessage)
                && ZJCallManager.getInstance().getCallstate() == ZJCallManager.CALLSTATE.IDLE) {
            ZJCallManager.getInstance().receiveMessage(receivedMessage);
        }
    }

    public void handleOPPOPushMessage(Context context, Bundle bundle) {
        // The invite JSON comes from the rc bundle entry, and receiverUserId serves as target with
        // an empty sender. Malformed JSON is printed and ignored, and a null parse result returns
        // early.
        String receiverUserId = bundle.getString("receiverUserId");
        String bodyContent = bundle.getString("rc");
        try {
            ZJCallInviteMessage callInviteMessage = new Gson().fromJson(bodyContent, ZJCallInviteMessage.class);
            if (callInviteMessage == null) {
                return;
            }
            showFloatBox(context, callInviteMessage, receiverUserId, "", callInviteMessage.getContent());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    public void handleHWPushMessage(Context context, Intent intent) {
        try {
            // The options extra holds JSON with appData (the invite) and rc.tId (the target). A
            // null extra becomes an empty string, which JSONObject rejects with JSONException;
            // that exception, like a missing tId, is caught and printed. If either key is absent,
            // nothing happens.
            String options = intent.getStringExtra("options");
            JSONObject jsonObject = new JSONObject(options == null ? "" : options);
            if (jsonObject.has("appData") && jsonObject.has("rc")) {
                String appData = jsonObject.getString("appData");
                JSONObject rc = jsonObject.getJSONObject("rc");
                String targetId = rc.getString("tId");
                try {
                    ZJCallInviteMessage callInviteMessage = new Gson().fromJson(appData, ZJCallInviteMessage.class);
                    showFloatBox(context, callInviteMessage, targetId, "", callInviteMessage.getContent());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handlePushMessage(Context context, PushNotificationMessage message) {
        // Parses by object name through get, then uses the notification's target, sender and push
        // text.
        showFloatBox(context, get(message), message.getTargetId(), message.getSenderId(), message.getPushContent());
    }

    /**
     * Invites of either kind open the incoming box. Overlay permission is checked only from
     * Android 6 (M), and false is passed below that. A terminate hides the box. Null or any other
     * content does nothing.
     */
    private void showFloatBox(Context context, MessageContent messageContent, String targetId, String senderId, String pushContent) {
        if (messageContent instanceof ZJCallInviteMessage) {
            ZJCallInviteMessage callInviteMessage = (ZJCallInviteMessage) messageContent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ZJCallIncomingFloatBoxView.getInstance().showFloatBox(callInviteMessage, targetId,
                        senderId,
                        pushContent,
                        Settings.canDrawOverlays(context));
            } else {
                ZJCallIncomingFloatBoxView.getInstance().showFloatBox(callInviteMessage, targetId,
                        senderId,
                        pushContent,
                        false);
            }
        }
        if (messageContent instanceof ZJMeetingCallInviteMessage) {
            ZJMeetingCallInviteMessage callInviteMessage = (ZJMeetingCallInviteMessage) messageContent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ZJCallIncomingFloatBoxView.getInstance().showFloatBox(callInviteMessage,
                        targetId,
                        senderId,
                        pushContent,
                        Settings.canDrawOverlays(context));
            } else {
                ZJCallIncomingFloatBoxView.getInstance().showFloatBox(callInviteMessage,
                        targetId,
                        senderId,
                        pushContent,
                        false);
            }
        } else if (messageContent instanceof ZJCallSTerminateMessage) {
            ZJCallIncomingFloatBoxView.getInstance().hideFloatBox(true);
        }
    }

    private MessageContent get(PushNotificationMessage message) {
        // Stays null for any other object name. Gson also returns null when the push data is null.
        MessageContent messageContent = null;

        String pushData = message.getPushData();
        String objectName = message.getObjectName();
        if (TextUtils.equals(objectName, "ZJ:VCInvite")) {
            messageContent = new Gson().fromJson(pushData, ZJCallInviteMessage.class);
        } else if (TextUtils.equals(objectName, "ZJ:MeetingCallInvite")) {
            messageContent = new Gson().fromJson(pushData, ZJMeetingCallInviteMessage.class);
        } else if (TextUtils.equals(objectName, "ZJ:VSTMsg")) {
            messageContent = new Gson().fromJson(pushData, ZJCallSTerminateMessage.class);
        }
        return messageContent;
    }

    /**
     * Holder class: the receiver manager is created when this class is first initialised, on the
     * first getInstance call.
     */
    static class INSTANCE {
        private static ZJCallPushReceiverManager zjCallPushReceiverManager = new ZJCallPushReceiverManager();
    }

    public static ZJCallPushReceiverManager getInstance() {
        return INSTANCE.zjCallPushReceiverManager;
    }
}
