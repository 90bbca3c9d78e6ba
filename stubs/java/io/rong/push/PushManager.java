/*
 * Stands in for the IM client SDK's push part (not served): where push channels hand over their tokens, errors,
 * arrivals and taps. A token is "reported" locally: it is kept (PushCacheHelper) and marked reported once the
 * token server is known; nothing is sent anywhere. The token server is known once the IM server stand-in
 * recognises the IM token the app passes in.
 */
package io.rong.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.rong.push.common.PushCacheHelper;
import io.rong.push.common.RLog;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;
import io.rong.push.pushconfig.PushConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.im.ImServer;

public class PushManager {

    private static final String TAG = "PushManager";
    /** Stands for the place tokens are reported to: this device. */
    private static final String LOCAL_TOKEN_SERVER = "local";

    private static final PushManager INSTANCE = new PushManager();

    private volatile Context context;
    private volatile PushEventListener listener;
    private volatile PushConfig pushConfig;
    private volatile String tokenServer;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    void setPushEventListener(PushEventListener listener) {
        this.listener = listener;
    }

    PushEventListener getPushEventListener() {
        return listener;
    }

    void remember(Context context) {
        if (context != null && this.context == null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (tokenServer != null) {
                PushCacheHelper.getInstance().saveTokenServer(this.context, tokenServer);
            }
        }
    }

    /** The push set-up learned from the IM server; null until it is known. */
    public PushConfig getPushConfig() {
        return pushConfig;
    }

    /** Learns the push set-up from an IM token: when the IM server knows the token, tokens can be reported. */
    public void updatePushServerInfoFromToken(String naviToken) {
        if (ImServer.userIdOfToken(naviToken) == null) {
            RLog.e(TAG, "token not known to the IM server; push server info unchanged");
            return;
        }
        tokenServer = LOCAL_TOKEN_SERVER;
        pushConfig = new PushConfig(LOCAL_TOKEN_SERVER, Collections.singletonList(PushType.RONG));
        if (context != null) {
            PushCacheHelper.getInstance().saveTokenServer(context, tokenServer);
        }
    }

    public void onReceiveToken(Context context, PushType pushType, String token) {
        onReceiveToken(context, pushType, token, null, false);
    }

    /** A channel's token (region: where the channel's account lives, when it says). */
    public void onReceiveToken(Context context, PushType pushType, String token, String region, boolean report) {
        remember(context);
        Context app = this.context;
        PushEventListener listener = this.listener;
        if (listener != null) {
            listener.onTokenReceived(pushType, token);
        }
        if (pushType == null || TextUtils.isEmpty(token)) {
            return;
        }
        PushCacheHelper cache = PushCacheHelper.getInstance();
        PushType oldType = null;
        List<TokenBean> tokens = new ArrayList<>();
        for (TokenBean bean : cache.getToken(app)) {
            if (bean.isReport()) {
                oldType = bean.getType();
            }
            if (bean.getType() != pushType) {
                tokens.add(bean);
            }
        }
        boolean reported = !TextUtils.isEmpty(cache.getTokenServer(app));
        tokens.add(new TokenBean(pushType, token, reported));
        cache.saveToken(app, tokens);
        RLog.d(TAG, "token of " + pushType + (region == null ? "" : " (" + region + ")")
                + (reported ? " reported" : " kept until the token server is known"));
        if (reported && listener != null) {
            listener.onTokenReportResult(oldType, 0, pushType, token);
        }
    }

    public void onErrorResponse(Context context, PushType pushType, String action, long resultCode) {
        remember(context);
        PushEventListener listener = this.listener;
        if (listener != null) {
            listener.onThirdPartyPushState(pushType, action, resultCode);
        }
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_THIRD_PARTY_STATE)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_PUSH_TYPE, pushType.name())
                .putExtra(PushMessageReceiver.EXTRA_ACTION, action)
                .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, resultCode));
    }

    /** A channel's notification arrived: the listener, then the app's push receiver. */
    public void onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage message) {
        remember(context);
        PushEventListener listener = this.listener;
        if (listener != null && listener.preNotificationMessageArrived(context, pushType, message)) {
            return;
        }
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_ARRIVED).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message)
                .putExtra(PushMessageReceiver.EXTRA_PUSH_TYPE, pushType.name()));
        if (listener != null) {
            listener.afterNotificationMessageArrived(context, pushType, message);
        }
    }

    /** A channel's notification was tapped: the listener first; when it doesn't handle it, the app's receiver. */
    public void onNotificationMessageClicked(Context context, String pushId, PushType pushType,
                                             PushNotificationMessage message) {
        remember(context);
        PushEventListener listener = this.listener;
        if (listener != null && listener.onNotificationMessageClicked(context, pushType, message)) {
            return;
        }
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_CLICKED).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message)
                .putExtra(PushMessageReceiver.EXTRA_PUSH_TYPE, pushType.name()));
    }
}
