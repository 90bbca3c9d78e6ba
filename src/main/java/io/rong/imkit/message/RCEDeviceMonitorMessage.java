/*
 * Carries a device-control notice (lock, clear, kick off or multi-login) for one device id. The
 * notice is read either from a JSON payload or from an Android Parcel. The byte[] constructor
 * decodes the "action" and "device_id" keys. The Parcel constructor and writeToParcel move the
 * same two fields in the same order, int first and then string. encode returns an empty array, so
 * no payload is built from this object.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:DeviMonitor", flag = 0)
public class RCEDeviceMonitorMessage extends MessageContent {

    private ActionType actionType;

    private String deviceId; //"device_id":"xxxx"


    public enum ActionType {
        LOCK(1), CLEAR(2), KICK_OFF(3), MULTI_LOGIN(4);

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
         * Scans the constants in declaration order and returns the first whose number matches. Any
         * other number gives null, including 0, which optInt yields for a missing "action" and
         * which writeToParcel writes for a null action.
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


    @Override
    public byte[] encode() {
        return new byte[0];
    }

    public RCEDeviceMonitorMessage(Parcel in) {
        // Reads the int before the string to match the write order in writeToParcel. Swapping
        // either side would misread both fields.
        setActionType(ActionType.valueOf(in.readInt()));
        setDeviceId(in.readString());
    }

    public RCEDeviceMonitorMessage() {

    }

    public RCEDeviceMonitorMessage(byte[] data) {

        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        JSONObject jsonObj;

        try {
            jsonObj = new JSONObject(jsonStr);
            // optInt gives 0 for a missing or non-numeric "action", and valueOf(0) returns null
            // rather than throwing. optString gives an empty string, not null, when "device_id" is
            // absent.
            setActionType(ActionType.valueOf(jsonObj.optInt("action")));
            setDeviceId(jsonObj.optString("device_id"));

        } catch (JSONException e) {
            // The exception is logged and not rethrown, so a malformed payload still yields an
            // object whose action and device id both stay null.
            SLog.e("Teams-Message", "RCEDeviceMonitorMessage", "JSONException " + e.getMessage());
        }

    }

    public static final Creator<RCEDeviceMonitorMessage> CREATOR = new Creator<RCEDeviceMonitorMessage>() {

        @Override
        public RCEDeviceMonitorMessage createFromParcel(Parcel source) {
            return new RCEDeviceMonitorMessage(source);
        }

        @Override
        public RCEDeviceMonitorMessage[] newArray(int size) {
            return new RCEDeviceMonitorMessage[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null action is written as 0, and valueOf maps 0 back to null on read, so a null action
        // survives a parcel round trip.
        parcel.writeInt(actionType == null ? 0 : actionType.getValue());
        parcel.writeString(deviceId);
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
