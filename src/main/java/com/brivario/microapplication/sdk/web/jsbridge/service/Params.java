package com.brivario.microapplication.sdk.web.jsbridge.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.brivario.microapplication.sdk.openapi.ErrorCode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds the result objects the JS APIs hand back to a page and reads the request parameters a
 * page sends. A result has the same shape as the page's own replies that CallJsMethodImp reads:
 * {"code": ErrorCode.errorCode, "msg": message, "data": payload}, with code 0 for success.
 */
public class Params {

    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_DATA = "data";

    /**
     * Keys of the authorisation fields a page passes along with a privileged call, in the order
     * of the array parseRequestParams returns (the fields of AuthConfig).
     */
    private static final String[] AUTH_KEYS = {"url", "appId", "appKey", "accessToken", "hostname"};

    private Params() {
    }

    /**
     * Success result carrying data. Maps, lists, arrays and JSON strings become JSON values; other
     * objects are converted with Gson; null gives a result without data.
     */
    public static JSONObject returnSuccessParams(Object data) {
        JSONObject result = new JSONObject();
        try {
            result.put(KEY_CODE, ErrorCode.SUCCESS.errorCode);
            result.put(KEY_MSG, ErrorCode.SUCCESS.errorMessage);
            if (data != null) {
                result.put(KEY_DATA, toJsonValue(data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONObject returnFailParams(ErrorCode errorCode) {
        if (errorCode == null) {
            errorCode = ErrorCode.JSAPI_EXECUTE_FAIL;
        }
        return returnFailParams(errorCode.errorCode, errorCode.errorMessage);
    }

    public static JSONObject returnFailParams(int code, String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put(KEY_CODE, code);
            result.put(KEY_MSG, msg == null ? "" : msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the authorisation fields of a request: {url, appId, appKey, accessToken, hostname}.
     * A missing field (or a request that is not a JSON object) gives "" in its place.
     */
    public static String[] parseRequestParams(Object params) {
        String[] result = new String[AUTH_KEYS.length];
        JSONObject object = asJsonObject(params);
        for (int i = 0; i < AUTH_KEYS.length; i++) {
            result[i] = object == null ? "" : object.optString(AUTH_KEYS[i], "");
        }
        return result;
    }

    /**
     * The request as a mutable map of its top-level fields (nested objects and arrays stay
     * JSONObject/JSONArray). A request that is a JSON value but not an object is put under "data";
     * null or an empty string gives an empty map.
     */
    public static Map<String, Object> requestParams(Object params) {
        Map<String, Object> map = new HashMap<>();
        if (params == null) {
            return map;
        }
        JSONObject object = asJsonObject(params);
        if (object != null) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.opt(key);
                map.put(key, value == JSONObject.NULL ? null : value);
            }
            return map;
        }
        if (params instanceof String) {
            String text = ((String) params).trim();
            if (TextUtils.isEmpty(text)) {
                return map;
            }
            try {
                map.put(KEY_DATA, new JSONTokener(text).nextValue());
            } catch (JSONException e) {
                map.put(KEY_DATA, text);
            }
            return map;
        }
        map.put(KEY_DATA, toJsonValue(params));
        return map;
    }

    private static JSONObject asJsonObject(Object params) {
        if (params instanceof JSONObject) {
            return (JSONObject) params;
        }
        if (params instanceof Map) {
            return new JSONObject((Map<?, ?>) params);
        }
        if (params instanceof String) {
            String text = ((String) params).trim();
            if (text.startsWith("{")) {
                try {
                    return new JSONObject(text);
                } catch (JSONException ignored) {
                    // not an object: handled by the caller
                }
            }
        }
        return null;
    }

    private static Object toJsonValue(Object data) {
        if (data instanceof JSONObject || data instanceof JSONArray || data instanceof String
                || data instanceof Number || data instanceof Boolean || data instanceof Character) {
            return data;
        }
        if (data instanceof Map || data instanceof Collection || data.getClass().isArray()) {
            Object wrapped = JSONObject.wrap(data);
            if (wrapped != null) {
                return wrapped;
            }
        }
        String json = new Gson().toJson(data);
        try {
            return new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            return json;
        }
    }
}
