// Stand-in for part of the vivo push SDK (com.vivo.push.util.u, an obfuscated name; not served): its log.
package com.vivo.push.util;

import android.util.Log;

public final class u {

    private static final String TAG = "VivoPush";

    private u() {
    }

    /**
     * Logs a debug line.
     */
    public static void b(String msg) {
        Log.d(TAG, msg);
    }
}
