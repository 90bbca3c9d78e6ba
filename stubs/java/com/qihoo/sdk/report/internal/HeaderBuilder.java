/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): the header of a
 * report: the app's package and version, the device, and the tags set through the SDK's broadcasts.
 */
package com.qihoo.sdk.report.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HeaderBuilder {

    private HeaderBuilder() {
    }

    public static JSONObject build(Context context, String headerKey) {
        JSONObject header = new JSONObject();
        JsonUtils.putSafely(header, "key", headerKey);
        JsonUtils.putSafely(header, "pkg", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JsonUtils.putSafely(header, "vn", info.versionName);
        } catch (Exception e) {
            SdkUtils.logError("HeaderBuilder", "version", e);
        }
        JsonUtils.putSafely(header, "model", Build.MODEL);
        JsonUtils.putSafely(header, "os", Build.VERSION.RELEASE);
        JsonUtils.putSafely(header, "tag", KeyValueCache.getStringDefault(context, "header_tag", null));
        JSONArray extTags = new JSONArray();
        for (String tag : KeyValueCache.getHeaderExtTags(context)) {
            extTags.put(tag == null ? "" : tag);
        }
        JsonUtils.putSafely(header, "ext_tags", extTags);
        return header;
    }
}
