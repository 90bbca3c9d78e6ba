/*
 * Message content that describes an update to an earlier card: robot and message uids, new
 * content, a target id, a layout name and a list of action buttons. The same JSON shape serves the
 * wire format (encode and the byte constructor) and the Parcel form, which writes the whole object
 * as one string. Both readers go through decode, and both writers go through toJson. Missing
 * string keys decode to null, and the button list is never null.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command from an app robot that updates an earlier card in place: the card (by its message uid)
 * gets new content and a new set of action buttons. It is not stored or counted.
 */
@MessageTag(value = "SK:AppReceipt", flag = MessageTag.NONE)
public class AppReceiptMessage extends MessageContent implements Parcelable {

    private static final String TAG = "AppReceiptMessage";

    private String robotUid;
    private String messageUid;
    private String content;
    private String targetId;
    /** "default" (buttons side by side, stacked when more than two) or "vertical". */
    private String actionShowLayout;
    /**
     * Starts empty and is only ever replaced by a new list in decode, never set to null, so
     * callers can iterate it even after a failed decode.
     */
    private List<ActionInfo> action = new ArrayList<>();

    /** One button of the card. Plain fields, so it also round-trips through Gson. */
    public static class ActionInfo {
        private String name;
        private String link;
        private String icon;
        private boolean disabled;

        public String getName() {
            return name;
        }

        public String getLink() {
            return link;
        }

        public String getIcon() {
            return icon;
        }

        public boolean isDisabled() {
            return disabled;
        }

        /**
         * Null strings are left out, but disabled is always written, so a round trip keeps an
         * explicit false.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.putOpt("name", name);
            json.putOpt("link", link);
            json.putOpt("icon", icon);
            json.put("disabled", disabled);
            return json;
        }

        /**
         * Missing string keys come back as null because of the explicit null fallback; a missing
         * disabled key reads as false.
         */
        static ActionInfo fromJson(JSONObject json) {
            ActionInfo info = new ActionInfo();
            info.name = json.optString("name", null);
            info.link = json.optString("link", null);
            info.icon = json.optString("icon", null);
            info.disabled = json.optBoolean("disabled");
            return info;
        }
    }

    /**
     * Null data or malformed JSON leaves all strings null and the button list empty; a parse error
     * is logged.
     */
    public AppReceiptMessage(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            decode(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            RLog.e(TAG, "decode error", e);
        }
    }

    /**
     * Reads every field afresh and replaces the button list, so nothing from an earlier state
     * carries over. Entries in the action array that are not objects, such as a bare string, are
     * skipped. A missing or non-array action key gives an empty list.
     */
    private void decode(JSONObject json) {
        robotUid = json.optString("robotUid", null);
        messageUid = json.optString("messageUid", null);
        content = json.optString("content", null);
        targetId = json.optString("targetId", null);
        actionShowLayout = json.optString("actionShowLayout", null);
        action = new ArrayList<>();
        JSONArray array = json.optJSONArray("action");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    action.add(ActionInfo.fromJson(item));
                }
            }
        }
    }

    /**
     * putOpt leaves out null strings, but action is always written, as [] when there are no
     * buttons.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("robotUid", robotUid);
        json.putOpt("messageUid", messageUid);
        json.putOpt("content", content);
        json.putOpt("targetId", targetId);
        json.putOpt("actionShowLayout", actionShowLayout);
        JSONArray array = new JSONArray();
        for (ActionInfo info : action) {
            array.put(info.toJson());
        }
        json.put("action", array);
        return json;
    }

    @Override
    public byte[] encode() {
        try {
            return toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            RLog.e(TAG, "encode error", e);
            // On failure an empty byte array is returned rather than partial JSON.
            return new byte[0];
        }
    }

    public String getRobotUid() {
        return robotUid;
    }

    public String getMessageUid() {
        return messageUid;
    }

    public String getContent() {
        return content;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getActionShowLayout() {
        return actionShowLayout;
    }

    /**
     * Returns the live list, so changes made through it are what encode and writeToParcel write
     * later.
     */
    public List<ActionInfo> getAction() {
        return action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The whole content travels as its JSON form. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String json = null;
        try {
            json = toJson().toString();
        } catch (JSONException e) {
            RLog.e(TAG, "parcel error", e);
        }
        // If building the JSON failed, a null string is written, and the Parcel constructor then
        // keeps the default values.
        ParcelUtils.writeToParcel(dest, json);
    }

    protected AppReceiptMessage(Parcel in) {
        String json = ParcelUtils.readFromParcel(in);
        if (json != null) {
            try {
                decode(new JSONObject(json));
            } catch (JSONException e) {
                RLog.e(TAG, "parcel error", e);
            }
        }
    }

    public static final Creator<AppReceiptMessage> CREATOR = new Creator<AppReceiptMessage>() {
        @Override
        public AppReceiptMessage createFromParcel(Parcel source) {
            return new AppReceiptMessage(source);
        }

        @Override
        public AppReceiptMessage[] newArray(int size) {
            return new AppReceiptMessage[size];
        }
    };
}
