/*
 * Turns call push notifications into message objects, then forwards them to CallManager or shows
 * or hides the incoming-call float box. The push's object name decides which class Gson parses the
 * JSON payload into: invite, meeting invite or terminate. Arrival forwards every push regardless
 * of type. A click forwards only invites or terminates, and only while the call state is idle. The
 * Huawei and OPPO handlers read raw intent or bundle extras and go straight to the float box. The
 * last invite's notification id is kept so that a later terminate push can clear that
 * notification.
 */
package io.rong.callkit.zj.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.callkit.message.ZJCallInviteMessage;
import io.rong.callkit.message.ZJCallSTerminateMessage;
import io.rong.callkit.message.ZJMeetingCallInviteMessage;
import io.rong.callkit.zj.ZJCallIncomingFloatBoxView;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushNotificationMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析华为oppo推送消息
 */
public class CallPushReceiverManager {
    private static final String TAG = CallPushReceiverManager.class.getSimpleName();
    /**
     * Set by each invite or meeting-invite arrival and read by the next terminate arrival, so only
     * the latest invite's id is held; this class never resets it.
     */
    public String notificationId;

    /**
     * 用来处理推送消息，把video call信息传递到 CallManager 处理。
     *
     * @param message 接收到的push消息
     */
    public void onNotificationMessageArrived(PushNotificationMessage message) {
        Message receivedMessage = new Message();
        receivedMessage.setTargetId(message.getTargetId());
        // Stays null for any other object name, and that null content is still forwarded below.
        MessageContent messageContent = null;

        String objectName = message.getObjectName();

        if (TextUtils.equals(objectName, "ZJ:VCInvite")) {
            // Malformed pushData makes Gson throw JsonSyntaxException, which this method does not
            // catch; null or empty pushData yields null content.
            messageContent = new Gson().fromJson(message.getPushData(), ZJCallInviteMessage.class);
            notificationId = message.getNotificationId();
        } else if (TextUtils.equals(objectName, "ZJ:MeetingCallInvite")) {
            messageContent = new Gson().fromJson(message.getPushData(), ZJMeetingCallInviteMessage.class);
            notificationId = message.getNotificationId();
        } else if (TextUtils.equals(objectName, "ZJ:VSTMsg")) {
            messageContent = new Gson().fromJson(message.getPushData(), ZJCallSTerminateMessage.class);
            if (!TextUtils.isEmpty(notificationId)) {
                // Integer.valueOf needs a numeric id string; a non-numeric one throws
                // NumberFormatException out of this method.
                RongPushClient.clearNotificationById(BaseApplication.getContext(), Integer.valueOf(notificationId));
            }
        }

        receivedMessage.setContent(messageContent);
        receivedMessage.setSenderUserId(message.getSenderId());
        // For any other conversation type, the message's conversation type is left unset.
        if (message.getConversationType() == RongPushClient.ConversationType.PRIVATE) {
            receivedMessage.setConversationType(Conversation.ConversationType.PRIVATE);
        }

        // Called for every push, whatever its object name and even when the content is null.
        CallManager.getInstance().receiveMessage(receivedMessage);
    }

    public void onNotificationMessageClicked(PushNotificationMessage message) {
        Message receivedMessage = new Message();
        receivedMessage.setTargetId(message.getTargetId());
        MessageContent messageContent = null;

        // Gson ignores unknown fields, so the object name selects the class to parse into. The
        // terminate parse in the catch is reached only when the first parse throws.
        try {
            if (TextUtils.equals(message.getObjectName(), "ZJ:VSTMsg")) {
                messageContent = new Gson().fromJson(message.getPushData(), ZJCallSTerminateMessage.class);
            } else {
                // Any object name other than the terminate one, meeting invites included, is
                // parsed as a plain invite here.
                messageContent = new Gson().fromJson(message.getPushData(), ZJCallInviteMessage.class);
            }
        } catch (Exception e) {
            // If this second parse also throws, the exception leaves the method.
            messageContent = new Gson().fromJson(message.getPushData(), ZJCallSTerminateMessage.class);

        }

        receivedMessage.setContent(messageContent);
        receivedMessage.setSenderUserId(message.getSenderId());
        if (message.getConversationType() == RongPushClient.ConversationType.PRIVATE) {
            receivedMessage.setConversationType(Conversation.ConversationType.PRIVATE);
        }
        // 仅当 VideoCall 处于空闲状态时才通知
        if ((messageContent instanceof ZJCallInviteMessage
                || messageContent instanceof ZJCallSTerminateMessage)
                && CallManager.getInstance().getCallstate() == CallManager.CallState.IDLE) {
            CallManager.getInstance().receiveMessage(receivedMessage);
        }
    }


    /**
     * 处理OPPO推送消息，显示来电悬浮框
     *
     * @param bundle   接收到的push消息
     */
    public void handleOPPOPushMessage(Context mContext, Bundle bundle) {
        // The receiver's user id becomes the target id, and the sender id passed on below is an
        // empty string.
        String targetId = bundle.getString("receiverUserId");
        String rcJson = bundle.getString("rc");
        try {
            ZJCallInviteMessage callInviteMessage = new Gson().fromJson(rcJson, ZJCallInviteMessage.class);
            // Gson returns null for a missing or empty rc string, so this check also covers an
            // absent payload.
            if (callInviteMessage == null) {
                return;
            }
            String messageContent = callInviteMessage.getContent();
            showFloatBox(mContext, callInviteMessage, targetId, "", messageContent);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理华为推送消息
     */
    public void handleHWPushMessage(Context mContext, Intent intent) {
        // The outer catch absorbs anything the inner catches miss, such as a missing "rc" object
        // leaving rcJSONObj null.
        try {
            // The options extra is a JSON object: its appData string holds the invite payload, and
            // tId in its rc object becomes the target id.
            String messageStr = intent.getStringExtra("options");
            if (!TextUtils.isEmpty(messageStr)) {
                try {
                    JSONObject hwJSONObj = new JSONObject(messageStr);
                    String messageJson = hwJSONObj.optString("appData");
                    JSONObject rcJSONObj = hwJSONObj.optJSONObject("rc");
                    String targetId = rcJSONObj.optString("tId");
                    try {
                        // An empty appData shows nothing.
                        if (!TextUtils.isEmpty(messageJson)) {
                            ZJCallInviteMessage callInviteMessage = new Gson().fromJson(messageJson, ZJCallInviteMessage.class);
                            String messageContent = callInviteMessage.getContent();

                            showFloatBox(mContext, callInviteMessage, targetId, "", messageContent);
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 处理华为或者OPPO推送消息
     */
    public void handlePushMessage(Context mContext, PushNotificationMessage message) {
        // get yields null for empty data, malformed JSON or an unrecognised object name, and in
        // each of those cases nothing is shown.
        MessageContent messageContent = get(message);
        if (messageContent == null) {
            return;
        }
        showFloatBox(mContext, messageContent, message.getTargetId(), message.getSenderId(), message.getPushContent());
    }

    /**
     * 显示悬浮框
     */
    private void showFloatBox(Context context, MessageContent content, String targetId, String senderId, String pushContent) {
        // Invites and meeting invites show the box; a terminate hides it; any other content does
        // nothing.
        if (content instanceof ZJCallInviteMessage) {
            ZJCallInviteMessage message = (ZJCallInviteMessage) content;
            // Settings.canDrawOverlays tells the float box whether the app may currently draw over
            // other apps.
            ZJCallIncomingFloatBoxView.getInstance().showFloatBox(message, targetId, senderId, pushContent, Settings.canDrawOverlays(context));
        } else if (content instanceof ZJMeetingCallInviteMessage) {
            ZJMeetingCallInviteMessage message = (ZJMeetingCallInviteMessage) content;
            ZJCallIncomingFloatBoxView.getInstance().showFloatBox(message, targetId, senderId, pushContent, Settings.canDrawOverlays(context));
        } else if (content instanceof ZJCallSTerminateMessage) {
            // A terminate both hides the box and stops the ringtone.
            ZJCallIncomingFloatBoxView.getInstance().hideFloatBox(true);
            ZJPlayerManager.getInstance().hangUpStopRinging();
        }
    }

    /**
     * @return 从PushNotificationMessage 解析数据
     */
    private MessageContent get(PushNotificationMessage message) {
        MessageContent messageContent = null;
        try {
            String pushData = message.getPushData();
            String objectName = message.getObjectName();

            // TextUtils.isEmpty treats null as empty, so an absent payload also returns here
            // before parsing.
            if (TextUtils.isEmpty(pushData)) {
                return null;
            }

            if (TextUtils.equals(objectName, "ZJ:VCInvite")) {
                messageContent = new Gson().fromJson(pushData, ZJCallInviteMessage.class);
            } else if (TextUtils.equals(objectName, "ZJ:MeetingCallInvite")) {
                messageContent = new Gson().fromJson(pushData, ZJMeetingCallInviteMessage.class);
            } else if (TextUtils.equals(objectName, "ZJ:VSTMsg")) {
                messageContent = new Gson().fromJson(pushData, ZJCallSTerminateMessage.class);
            }
        } catch (JsonSyntaxException e) {
            SLog.e("Teams-Log", TAG, "pushData不是json格式");
            return null;
        }
        return messageContent;
    }


    public static CallPushReceiverManager getInstance() {
        return CallPushReceiverManager.INSTANCE.zjCallPushReceiverManager;
    }

    /**
     * The JVM builds the single instance the first time getInstance touches this holder class.
     */
    static class INSTANCE {
        private static CallPushReceiverManager zjCallPushReceiverManager = new CallPushReceiverManager();
    }
}
