// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.util.ManufacturerUtils (not served).
package com.qihoo360.ld.sdk.oaid.util;

import android.os.Build;

import java.util.Locale;

public final class ManufacturerUtils {

    private ManufacturerUtils() {
    }

    /**
     * The device maker, upper case, e.g. "HONOR"; "UNKNOWN" when the system does not say.
     */
    public static String getManufacturerType() {
        String maker = Build.MANUFACTURER;
        return maker == null || maker.isEmpty() ? "UNKNOWN" : maker.toUpperCase(Locale.ROOT);
    }

    public static boolean isHonorDevice() {
        return "HONOR".equals(getManufacturerType());
    }
}
