package io.rong.imkit.picture.tools;

import android.os.Build;

/** The Android version the app runs on. */
public final class SdkVersionUtils {

    private SdkVersionUtils() {
    }

    /** Android 10 (Q) or later, where shared files are reached only through MediaStore. */
    public static boolean checkedAndroid_Q() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
