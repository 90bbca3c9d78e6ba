/*
 * Stands in for the IM client SDK's push part (not served): told of notifications, clicks, channel states and
 * tokens.
 */
package io.rong.push;

import android.content.Context;

import io.rong.push.notification.PushNotificationMessage;

public interface PushEventListener {

    /** Before a notification shows; true keeps it from showing. */
    boolean preNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage message);

    void afterNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage message);

    /** A notification was tapped; true when the listener handled it. */
    boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage message);

    void onThirdPartyPushState(PushType pushType, String action, long resultCode);

    void onTokenReceived(PushType pushType, String token);

    /** resultCode 0 is success. */
    void onTokenReportResult(PushType oldPushType, int resultCode, PushType reportedPushType, String token);
}
