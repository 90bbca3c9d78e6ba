/*
 * Stands in for the IM client SDK's push part (not served): its log helper. Writes through android.util.Log.
 */
package io.rong.push.common;

import android.util.Log;

public class RLog {

    private RLog() {
    }

    public static int d(String tag, String msg) {
        return Log.d(tag, String.valueOf(msg));
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, String.valueOf(msg));
    }
}
