/*
 * Stands in for the IM client SDK's push part (not served): helpers for push payloads.
 */
package io.rong.push.core;

import android.content.Intent;
import android.text.TextUtils;

import io.rong.push.RongPushClient;
import io.rong.push.common.RLog;
import io.rong.push.notification.PushNotificationMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.net.URISyntaxException;

public class PushUtils {

    private static final String TAG = "PushUtils";

    private PushUtils() {
    }

    /** The intent an intent: (or other) URI describes; null when it can't be parsed. */
    public static Intent parseFromUri(String uri, int flags) {
        try {
            return Intent.parseUri(uri, flags);
        } catch (URISyntaxException e) {
            RLog.e(TAG, "parseFromUri " + e.getMessage());
            return null;
        }
    }

    /**
     * The notification a Xiaomi push message carries. Its content (getContent()) is the JSON the IM server puts
     * in a push: "conversationType", "targetId", "senderId", "senderName", "objectName", "pushTitle",
     * "pushContent", "pushData", "pushId", "intent". The Xiaomi message is taken as it comes (its SDK is a
     * separate stand-in); null when it holds no such JSON.
     */
    public static PushNotificationMessage transformXiaomi(Object miPushMessage) {
        String content;
        try {
            Method getContent = miPushMessage.getClass().getMethod("getContent");
            content = (String) getContent.invoke(miPushMessage);
        } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
            RLog.e(TAG, "transformXiaomi: no content in " + miPushMessage);
            return null;
        }
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(content);
            PushNotificationMessage message = new PushNotificationMessage();
            message.setConversationType(RongPushClient.ConversationType.setValue(json.optInt("conversationType")));
            message.setTargetId(json.optString("targetId", null));
            message.setSenderId(json.optString("senderId", null));
            message.setSenderName(json.optString("senderName", null));
            message.setObjectName(json.optString("objectName", null));
            message.setPushTitle(json.optString("pushTitle", null));
            message.setPushContent(json.optString("pushContent", null));
            message.setPushData(json.optString("pushData", null));
            message.setPushId(json.optString("pushId", null));
            message.setIntent(json.optString("intent", null));
            message.setPushFlag("true");
            message.setReceivedTime(System.currentTimeMillis());
            return message;
        } catch (JSONException e) {
            RLog.e(TAG, "transformXiaomi: content is not a push payload");
            return null;
        }
    }
}
