/*
 * Stands in for the IM client SDK's push part (not served): what the push part keeps in the app's preferences:
 * the tokens per channel (and whether reported), the push set-up, the device id, the token server and the
 * "show message content in notifications" switch.
 */
package io.rong.push.common;

import android.content.Context;
import android.content.SharedPreferences;

import io.rong.push.PushType;
import io.rong.push.TokenBean;
import io.rong.push.pushconfig.PushConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PushCacheHelper {

    private static final String PREFS = "io.rong.push";
    private static final String TOKENS = "tokens";
    private static final String PUSH_DOMAIN = "pushDomain";
    private static final String ENABLED_TYPES = "enabledPushTypes";
    private static final String DEVICE_ID = "deviceId";
    private static final String TOKEN_SERVER = "tokenServer";
    private static final String CONTENT_SHOW = "pushContentShow";
    private static final String HAS_CONFIG = "hasConfig";

    private static final PushCacheHelper INSTANCE = new PushCacheHelper();

    private PushCacheHelper() {
    }

    public static PushCacheHelper getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<TokenBean> getToken(Context context) {
        List<TokenBean> tokens = new ArrayList<>();
        String json = prefs(context).getString(TOKENS, null);
        if (json == null) {
            return tokens;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                tokens.add(new TokenBean(PushType.getType(item.optString("type")), item.optString("token"),
                        item.optBoolean("report")));
            }
        } catch (JSONException e) {
            RLog.e("PushCacheHelper", "bad token cache: " + e.getMessage());
        }
        return tokens;
    }

    public void saveToken(Context context, List<TokenBean> tokens) {
        JSONArray array = new JSONArray();
        if (tokens != null) {
            for (TokenBean token : tokens) {
                if (token == null) {
                    continue;
                }
                JSONObject item = new JSONObject();
                try {
                    item.put("type", token.getType() == null ? null : token.getType().getName());
                    item.put("token", token.getToken());
                    item.put("report", token.isReport());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                array.put(item);
            }
        }
        prefs(context).edit().putString(TOKENS, array.toString()).apply();
    }

    public void savePushConfig(Context context, PushConfig config) {
        if (config == null) {
            return;
        }
        prefs(context).edit().putBoolean(HAS_CONFIG, true).putString(PUSH_DOMAIN, config.getPushDomain())
                .putString(ENABLED_TYPES, config.getEncodedEnabledPushTypes()).apply();
    }

    public PushConfig getPushConfig(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(HAS_CONFIG, false)) {
            return null;
        }
        return PushConfig.decode(prefs.getString(PUSH_DOMAIN, null), prefs.getString(ENABLED_TYPES, null));
    }

    public void savePushDomain(Context context, String pushDomain) {
        prefs(context).edit().putString(PUSH_DOMAIN, pushDomain).apply();
    }

    public void saveEnablePushTypes(Context context, String encodedPushTypes) {
        prefs(context).edit().putString(ENABLED_TYPES, encodedPushTypes).apply();
    }

    /** The channel the set-up prefers; null when there is no set-up. */
    public PushType getConfigPushType(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(HAS_CONFIG, false) && !prefs.contains(ENABLED_TYPES)) {
            return null;
        }
        return PushConfig.decode(prefs.getString(PUSH_DOMAIN, null), prefs.getString(ENABLED_TYPES, null))
                .preferredType();
    }

    public void cacheRongDeviceId(Context context, String deviceId) {
        prefs(context).edit().putString(DEVICE_ID, deviceId).apply();
    }

    public String getCachedDeviceId(Context context) {
        return prefs(context).getString(DEVICE_ID, null);
    }

    public void saveTokenServer(Context context, String tokenServer) {
        prefs(context).edit().putString(TOKEN_SERVER, tokenServer).apply();
    }

    public String getTokenServer(Context context) {
        return prefs(context).getString(TOKEN_SERVER, null);
    }

    public void setPushContentShowStatus(Context context, boolean show) {
        prefs(context).edit().putBoolean(CONTENT_SHOW, show).apply();
    }

    public boolean getPushContentShowStatus(Context context) {
        return prefs(context).getBoolean(CONTENT_SHOW, true);
    }
}
