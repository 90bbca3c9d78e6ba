/*
 * Stands in for the IM client SDK (not served): the JSON plumbing its own content types share: the common keys
 * "extra", "user", "mentionedInfo" and "burnDuration" (self-destruct seconds), and bytes <-> JSONObject.
 */
package io.rong.message;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class ContentJson {

    private static final String TAG = "ContentJson";

    private ContentJson() {
    }

    /** The JSON object of the bytes; an empty object when they are null or not JSON. */
    public static JSONObject parse(byte[] data) {
        if (data == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Log.e(TAG, "not JSON: " + e.getMessage());
            return new JSONObject();
        }
    }

    public static byte[] bytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Puts the keys every content carries. */
    public static void putCommon(MessageContent content, JSONObject json) {
        try {
            if (!TextUtils.isEmpty(content.getExtra())) {
                json.put("extra", content.getExtra());
            }
            if (content.getJSONUserInfo() != null) {
                json.putOpt("user", content.getJSONUserInfo());
            }
            if (content.getJsonMentionInfo() != null) {
                json.putOpt("mentionedInfo", content.getJsonMentionInfo());
            }
            if (content.isDestruct()) {
                json.put("burnDuration", content.getDestructTime());
            }
        } catch (JSONException e) {
            Log.e(TAG, "putCommon " + e.getMessage());
        }
    }

    /** Reads the keys every content carries. */
    public static void readCommon(MessageContent content, JSONObject json) {
        if (json.has("extra")) {
            content.setExtra(json.optString("extra"));
        }
        if (json.has("user")) {
            content.setUserInfo(content.parseJsonToUserInfo(json.optJSONObject("user")));
        }
        if (json.has("mentionedInfo")) {
            content.setMentionedInfo(content.parseJsonToMentionInfo(json.optJSONObject("mentionedInfo")));
        }
        if (json.has("burnDuration")) {
            content.setDestruct(true);
            content.setDestructTime(json.optLong("burnDuration"));
        }
    }

    public static void put(JSONObject json, String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            json.put(key, value instanceof Uri ? value.toString() : value);
        } catch (JSONException e) {
            Log.e(TAG, "put " + key + " " + e.getMessage());
        }
    }

    public static String optString(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    public static Uri optUri(JSONObject json, String key) {
        String value = optString(json, key);
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }
}
