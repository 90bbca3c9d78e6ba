// Stand-in for the OPPO (HeyTap) push SDK's com.heytap.msp.push.service.CompatibleDataMessageCallbackService (not
// served): the data message service for older push versions. No HeyTap push service binds to it here.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

public class CompatibleDataMessageCallbackService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, DataMessage dataMessage) {
    }
}
