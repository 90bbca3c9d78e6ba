// Stand-in for the OPPO (HeyTap) push SDK's com.heytap.msp.push.service.DataMessageCallbackService (not served):
// the service an app extends to receive data messages. No HeyTap push service binds to it here.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, DataMessage dataMessage) {
    }
}
