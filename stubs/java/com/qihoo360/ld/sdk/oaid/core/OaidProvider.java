// Stand-in for the 360 device id SDK's OAID provider type (not served): one way of reading the device's OAID.
package com.qihoo360.ld.sdk.oaid.core;

import android.content.Context;

public interface OaidProvider {

    /**
     * Error code of a provider whose OAID service is not on the device.
     */
    int ERROR_NOT_SUPPORTED = 103;

    boolean isSupported(Context context);

    void getOaid(OaidResultListener listener);
}
