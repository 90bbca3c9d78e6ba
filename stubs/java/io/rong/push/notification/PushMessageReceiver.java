/*
 * Stands in for the IM client SDK's push part (not served): the app's receiver of push notifications. The push
 * part broadcasts to it (inside the app's package) when a notification arrives or is tapped, with the
 * PushNotificationMessage and the channel in the extras.
 */
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.rong.push.PushType;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String ACTION_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";
    public static final String ACTION_THIRD_PARTY_STATE = "io.rong.push.intent.THIRD_PARTY_PUSH_STATE";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_PUSH_TYPE = "pushType";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_RESULT_CODE = "resultCode";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String typeName = intent.getStringExtra(EXTRA_PUSH_TYPE);
        PushType pushType = typeName == null ? PushType.RONG : PushType.valueOf(typeName);
        PushNotificationMessage message = intent.getParcelableExtra(EXTRA_MESSAGE);
        switch (intent.getAction()) {
            case ACTION_ARRIVED:
                onNotificationMessageArrived(context, pushType, message);
                break;
            case ACTION_CLICKED:
                onNotificationMessageClicked(context, pushType, message);
                break;
            case ACTION_THIRD_PARTY_STATE:
                onThirdPartyPushState(pushType, intent.getStringExtra(EXTRA_ACTION),
                        intent.getLongExtra(EXTRA_RESULT_CODE, 0));
                break;
            default:
                break;
        }
    }

    /** A notification arrived; true when the receiver shows it itself. */
    public abstract boolean onNotificationMessageArrived(Context context, PushType pushType,
                                                         PushNotificationMessage message);

    /** A notification was tapped; true when the receiver handled it. */
    public abstract boolean onNotificationMessageClicked(Context context, PushType pushType,
                                                         PushNotificationMessage message);

    /** A push channel's registration reported a state (resultCode 0: fine). */
    public void onThirdPartyPushState(PushType pushType, String action, long resultCode) {
    }
}
