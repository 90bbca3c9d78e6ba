/*
 * Records who acted on which pin and when, as three fields: operator id, pin id and timestamp.
 * They are filled from a UTF-8 JSON payload or from a Parcel. The JSON constructor sets only the
 * keys it finds and logs parse errors rather than throwing, so a bad payload yields a partly
 * filled object. writeToParcel and the Parcel constructor must keep one order: operator id, pin
 * id, then the long timestamp.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PinConfirm", flag = MessageTag.NONE)
public class PinConfirmMessage extends MessageContent {

    private static final String TAG = "PinConfirmMessage";

    private String operatorUid;

    private String pinUid;

    private long timestamp;

    public PinConfirmMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // The has() checks keep absent keys at null or 0. A key that is present but not a
            // string still goes through optString, which converts the value or falls back.
            if (jsonObject.has("operatorUid")) {
                this.setOperatorUid(jsonObject.optString("operatorUid"));
            }
            if (jsonObject.has("pinUid")) {
                this.setPinUid(jsonObject.optString("pinUid"));
            }
            if (jsonObject.has("timestamp")) {
                this.setTimestamp(jsonObject.optLong("timestamp"));
            }
        } catch (JSONException e) {
            // Not rethrown: callers get an instance whose fields after the failing point stay at
            // their defaults.
            SLog.e("Teams-Message", TAG, "JSONException " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order operator, pin, timestamp must match the Parcel constructor exactly; adding a
        // field means appending it on both sides in the same position.
        dest.writeString(this.getOperatorUid());
        dest.writeString(this.getPinUid());
        dest.writeLong(this.getTimestamp());
    }

    public static final Creator<PinConfirmMessage> CREATOR = new Creator<PinConfirmMessage>() {
        @Override
        public PinConfirmMessage createFromParcel(Parcel source) {
            return new PinConfirmMessage(source);
        }

        @Override
        public PinConfirmMessage[] newArray(int size) {
            return new PinConfirmMessage[size];
        }
    };

    /**
     * Reads back in the same order writeToParcel wrote, so both string reads come before the long.
     */
    public PinConfirmMessage(Parcel in) {
        this.setOperatorUid(in.readString());
        this.setPinUid(in.readString());
        this.setTimestamp(in.readLong());
    }

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public String getOperatorUid() {
        return operatorUid;
    }

    public void setOperatorUid(String operatorUid) {
        this.operatorUid = operatorUid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
