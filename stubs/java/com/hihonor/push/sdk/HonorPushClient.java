// Stand-in for the Honor push SDK's com.hihonor.push.sdk.HonorPushClient (not served). Honor push needs the Honor
// push service app on the device, which is absent here, so the device reports no support.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public final class HonorPushClient {

    /**
     * The package of the Honor push service.
     */
    private static final String PUSH_SERVICE_PACKAGE = "com.hihonor.android.pushagent";

    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private boolean initialized;
    private boolean autoInitToken;

    private HonorPushClient() {
    }

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the Honor push service is installed on this device.
     */
    public boolean checkSupportHonorPush(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @param isAutoInitToken whether a push token is to be requested right away
     */
    public void init(Context context, boolean isAutoInitToken) {
        initialized = checkSupportHonorPush(context);
        autoInitToken = isAutoInitToken;
    }
}
