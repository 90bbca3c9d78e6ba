/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): its JSON helper.
 */
package com.qihoo.sdk.report.internal;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    /** Puts the value unless the key or value is null; a failing put is logged, never thrown. */
    public static void putSafely(JSONObject json, String key, Object value) {
        if (json == null || key == null || value == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            SdkUtils.logError("JsonUtils", key, e);
        }
    }
}
