// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.LDSdk (not served): reads the OAID through the
// manufacturer's provider (see OaidProviderFactory) and reports it, or that the device has none, on a background
// thread.
package com.qihoo360.ld.sdk;

import android.content.Context;

import com.qihoo360.ld.sdk.oaid.core.OaidProviderFactory;
import com.qihoo360.ld.sdk.oaid.core.OaidResultListener;
import com.qihoo360.ld.sdk.oaid.util.ManufacturerUtils;
import com.qihoo360.ld.sdk.oaid.util.OaidLogger;

public final class LDSdk {

    private static volatile Context sContext;
    private static volatile LDConfig sConfig;

    private LDSdk() {
    }

    public static void init(Context context, LDConfig config) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sConfig = config;
    }

    /**
     * Reports null before init.
     */
    public static void getOAID(final DeviceIdCallback callback) {
        final Context context = sContext;
        if (callback == null) {
            return;
        }
        Thread thread = new Thread(() -> {
            if (context == null) {
                callback.onValue(null);
                return;
            }
            OaidProviderFactory.create(context, ManufacturerUtils.getManufacturerType())
                    .getOaid(new OaidResultListener() {
                        @Override
                        public void onSuccess(String oaid) {
                            callback.onValue(new DeviceIdInfo(true, oaid));
                        }

                        @Override
                        public void onError(int errorCode, Exception e) {
                            OaidLogger.log("LDSdk", "no OAID: " + errorCode + " " + e.getMessage());
                            callback.onValue(new DeviceIdInfo(false, null));
                        }
                    });
        }, "LDSdk-oaid");
        thread.setDaemon(true);
        thread.start();
    }
}
