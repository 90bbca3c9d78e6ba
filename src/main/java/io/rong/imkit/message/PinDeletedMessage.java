/*
 * Carries the operator id, pin id and timestamp of a pin deletion. The fields are decoded from
 * UTF-8 JSON bytes or restored from a Parcel. Missing JSON keys leave a field null or 0. A
 * JSONException is only logged, so construction always completes. The Parcel pair keeps a fixed
 * sequence of two strings followed by one long, and both methods must change together.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PinDeleted", flag = 16)
public class PinDeletedMessage extends MessageContent {

    private static final String TAG = "PinDeletedMessage";

    private String operatorUid;

    private String pinUid;

    private long timestamp;

    public PinDeletedMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Only keys present in the payload overwrite a field; for example, {"pinUid":"p1"}
            // sets just pinUid and leaves operatorUid null and timestamp 0.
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
            // The error is logged and swallowed, so a malformed payload produces an instance
            // rather than failing the caller.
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
        // Field order here defines the Parcel layout read by the Parcel constructor; the two must
        // stay aligned.
        dest.writeString(this.getOperatorUid());
        dest.writeString(this.getPinUid());
        dest.writeLong(this.getTimestamp());
    }

    public static final Creator<PinDeletedMessage> CREATOR = new Creator<PinDeletedMessage>() {
        @Override
        public PinDeletedMessage createFromParcel(Parcel source) {
            return new PinDeletedMessage(source);
        }

        @Override
        public PinDeletedMessage[] newArray(int size) {
            return new PinDeletedMessage[size];
        }
    };

    /**
     * Mirrors writeToParcel: operator id, then pin id, then the timestamp long.
     */
    public PinDeletedMessage(Parcel in) {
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
