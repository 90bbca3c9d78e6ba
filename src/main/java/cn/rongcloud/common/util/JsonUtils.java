/*
 * Decides with a quick check whether a string looks like JSON. It requires certain bracket
 * characters and then tries to parse the string with org.json as an array, then as an object.
 */
package cn.rongcloud.common.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static boolean isJson(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        } else {
            // All four characters '[', ']', '{' and '}' must appear. So "[1,2]" and {"a":1} both
            // return false, while [{"a":1}] reaches the parse.
            if (content.contains("[") && content.contains("]")) {
                if (content.contains("{") && content.contains("}")) {
                    try {
                        new JSONArray(content);
                        return true;
                    } catch (JSONException e) {
                        // If array parsing fails, the same text is tried as an object. If both
                        // fail, the stack trace is printed and false is returned.
                        try {
                            new JSONObject(content);
                            return true;
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            return false;
                        }
                    }
                } else {
                    return false;
                }

            } else {
                return false;
            }
        }
    }
}
