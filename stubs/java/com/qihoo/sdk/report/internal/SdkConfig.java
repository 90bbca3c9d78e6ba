/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): where it keeps its
 * values: one SharedPreferences file of the app.
 */
package com.qihoo.sdk.report.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class SdkConfig {

    private SdkConfig() {
    }

    public static SharedPreferences getStorage(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("qh_report_storage", Context.MODE_PRIVATE);
    }
}
