package io.rong.callkit;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A helper service that CallService binds to for a moment: it posts the call notification under
 * the same id as a foreground service and drops it again, which removes the notification while
 * CallService keeps running in the foreground.
 */
public class CancelNotificationService extends Service {

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public CancelNotificationService getService() {
            return CancelNotificationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
