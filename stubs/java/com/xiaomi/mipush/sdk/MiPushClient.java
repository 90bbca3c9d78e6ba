// Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient (not served). No Xiaomi push service runs
// here, so the app is never registered and has no push region.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {

    /**
     * The command of a registration result.
     */
    public static final String COMMAND_REGISTER = "register";

    private MiPushClient() {
    }

    /**
     * The region the app was registered in; null, as no registration took place.
     */
    public static String getAppRegion(Context context) {
        return null;
    }
}
