// Stand-in for the Honor push SDK's com.hihonor.push.sdk.HonorMessageService (not served): the service an app
// extends to receive its push token and data messages. No Honor push service binds to it here.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class HonorMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String pushToken) {
    }

    public void onMessageReceived(HonorPushDataMsg msg) {
    }
}
