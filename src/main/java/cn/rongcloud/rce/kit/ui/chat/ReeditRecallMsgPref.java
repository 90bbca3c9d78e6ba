package cn.rongcloud.rce.kit.ui.chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the text of text messages the user recalled, keyed by the message UId, so the recall
 * notice can offer to edit and send it again. init must run before the other calls; until then
 * nothing is saved and nothing is found.
 */
public class ReeditRecallMsgPref {

    private static final String PREF_NAME = "rce_reedit_recall_msg";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String KEY_EXTRA = "extra";

    private static SharedPreferences preferences;

    private ReeditRecallMsgPref() {
    }

    public static synchronized void init(Context context) {
        if (preferences == null && context != null) {
            preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Saves the recalled text of the message with this UId, with its local message id and an extra
     * string.
     */
    public static void saveMsg(String uid, String content, int messageId, String extra) {
        if (preferences == null || uid == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_CONTENT, content);
            json.put(KEY_MESSAGE_ID, messageId);
            json.put(KEY_EXTRA, extra);
        } catch (JSONException e) {
            return;
        }
        preferences.edit().putString(uid, json.toString()).apply();
    }

    /**
     * Returns the recalled text saved for this UId, or null when none was saved.
     */
    public static String getMsg(String uid) {
        if (preferences == null || uid == null) {
            return null;
        }
        String saved = preferences.getString(uid, null);
        if (saved == null) {
            return null;
        }
        try {
            return new JSONObject(saved).optString(KEY_CONTENT, null);
        } catch (JSONException e) {
            return null;
        }
    }
}
