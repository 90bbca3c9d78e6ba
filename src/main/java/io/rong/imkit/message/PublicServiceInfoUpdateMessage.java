/*
 * Decodes a service notice from a JSON payload into four fields: a target id, an info type, an
 * enable flag and an action string. A numeric cmd_type is mapped to the nested enum, and the flag
 * and action come from an optional "content" object. The Parcel pair stores the type as its int
 * code and the flag as 1 or 0. A null type is written as code 1, which the Parcel constructor then
 * maps back to the first constant.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:AppNotify", flag = MessageTag.NONE)
public class PublicServiceInfoUpdateMessage extends MessageContent {

    public static final String ACTION_ADD = "add";
    public static final String ACTION_DEL = "del";

    /**
     * Each constant pairs an int code, matched against cmd_type, with a text label; the codes in
     * use are 1 and 3.
     */
    public static enum PublicServiceInfoType {

        /**
         * 公众号启用状态
         */
        PUBLIC_SERVICE_STATE(1, "publicServiceEnableState"),
        /**
         * 公众号变更
         */
        PUBLIC_SERVICE_CHANGE(3, "publicServiceChange");

        PublicServiceInfoType(int v, String msg) {
            value = v;
            this.msg = msg;
        }

        private int value;
        private String msg;

        /**
         * Scans all constants in order and returns the first with a matching code. Any other code
         * returns null; for example, 2 gives null and 3 gives PUBLIC_SERVICE_CHANGE.
         */
        public static PublicServiceInfoType getInfoType(int infoType) {
            PublicServiceInfoType[] _values = values();
            for (PublicServiceInfoType type : _values) {
                if (type.value == infoType)
                    return type;
            }
            return null;
        }
    }

    private String id;
    private boolean enable;
    private String action;
    private PublicServiceInfoType type;

    public PublicServiceInfoUpdateMessage(byte[] data) {
        // Decoded with the platform default charset, not an explicit one as in the sibling message
        // classes.
        String jsonStr = new String(data);
        JSONObject object = null;
        try {
            object = new JSONObject(jsonStr);
            id = object.optString("id");
            // A missing cmd_type falls back to 1, which gives PUBLIC_SERVICE_STATE; an unknown
            // code leaves type null.
            type = PublicServiceInfoType.getInfoType(object.optInt("cmd_type", 1));//默认为公众号启用状态变更
            if (object.has("content")) {
                // getJSONObject throws if "content" is not an object. The catch below then leaves
                // enable false and action null, while id and type are already set.
                JSONObject contentObj = object.getJSONObject("content");
                this.enable = contentObj.optBoolean("enable");
                this.action = contentObj.optString("action");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public PublicServiceInfoType getInfoType() {
        return type;
    }

    public String getTargetId() {
        return id;
    }

    public boolean getEnable() {
        return enable;
    }

    public String getAction() {
        return action;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // Example: a message whose type is null is written as 1, so the copy rebuilt from the
        // Parcel has PUBLIC_SERVICE_STATE, not null.
        dest.writeInt(this.type != null ? this.type.value : 1);//默认为公众号启用状态变更
        // The boolean is stored as an int because it is read back with readInt() == 1.
        dest.writeInt(this.enable ? 1 : 0);
        dest.writeString(this.action);
    }

    /**
     * Reads id, type code, flag and action in the order writeToParcel wrote them.
     */
    protected PublicServiceInfoUpdateMessage(Parcel in) {
        this.id = in.readString();
        this.type = PublicServiceInfoType.getInfoType(in.readInt());
        this.enable = in.readInt() == 1;
        this.action = in.readString();
    }

    public static final Creator<PublicServiceInfoUpdateMessage> CREATOR = new Creator<PublicServiceInfoUpdateMessage>() {
        @Override
        public PublicServiceInfoUpdateMessage createFromParcel(Parcel source) {
            return new PublicServiceInfoUpdateMessage(source);
        }

        @Override
        public PublicServiceInfoUpdateMessage[] newArray(int size) {
            return new PublicServiceInfoUpdateMessage[size];
        }
    };
}
