/*
 * Carries a multi-client lock notice: an action (lock, unlock or request) and the platform it
 * concerns (web, PC or mobile). The notice is decoded from the JSON keys "action" and "platform",
 * or from a Parcel holding two ints in that order. encode returns an empty array, so this class
 * only reads these notices. Both fields have getters but no setters, so after construction they
 * can only be read from outside.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:MultiClient", flag = 0)
public class RCEMultiClientMessage extends MessageContent {

    private ActionType actionType;

    private PlatformType platformType;

    public enum ActionType {
        LOCK(1), UNLOCK(2), REQUEST(3);

        private int value = 0;

        ActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        /**
         * Returns the first action whose number matches. Any unmatched number, including 0, gives
         * null.
         */
        public static ActionType valueOf(int value) {
            for (ActionType type : values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum PlatformType {
        WEB(1), PC(2), MOBILE(3);

        private int value = 0;

        PlatformType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        /**
         * Same lookup as the action enum: unmatched numbers and 0 give null. For example, a
         * "platform" of 4 decodes to no platform.
         */
        public static PlatformType valueOf(int value) {
            for (PlatformType type : values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return null;
        }
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    public RCEMultiClientMessage() {

    }

    public RCEMultiClientMessage(Parcel in) {
        // Reads the action int first and the platform int second, the same order writeToParcel
        // writes them.
        actionType = ActionType.valueOf(in.readInt());
        platformType = PlatformType.valueOf(in.readInt());
    }

    public RCEMultiClientMessage(byte[] data) {

        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(jsonStr);
            // A missing key reads as 0 and so becomes null. For example, {"action":2} gives UNLOCK
            // with a null platform.
            actionType = ActionType.valueOf(jsonObj.optInt("action"));
            platformType = PlatformType.valueOf(jsonObj.optInt("platform"));

        } catch (JSONException e) {
            // A malformed payload is only logged, so construction succeeds with both fields null.
            SLog.e("Teams-Message", "RCEMultiClientMessage", "JSONException " + e.getMessage());
        }

    }

    public static final Parcelable.Creator<RCEMultiClientMessage> CREATOR = new Parcelable.Creator<RCEMultiClientMessage>() {

        @Override
        public RCEMultiClientMessage createFromParcel(Parcel source) {
            return new RCEMultiClientMessage(source);
        }

        @Override
        public RCEMultiClientMessage[] newArray(int size) {
            return new RCEMultiClientMessage[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Nulls are written as 0, which valueOf turns back into null on read, so the round trip
        // keeps them null.
        parcel.writeInt(actionType == null ? 0 : actionType.getValue());
        parcel.writeInt(platformType == null ? 0 : platformType.getValue());
    }

    public ActionType getActionType() {
        return actionType;
    }

    public PlatformType getPlatformType() {
        return platformType;
    }
}
