/*
 * Holds a pin identifier and a timestamp, built either from a UTF-8 JSON payload or from a Parcel.
 * writeToParcel and the Parcel constructor form a pair that must agree on field order: the pin id
 * string, then the long timestamp. Keys missing from the JSON leave their field at null or 0. A
 * JSON parse failure is logged instead of thrown, so the constructor still returns an object.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PinCommentRead", flag = 16)
public class PinCommentReadMessage extends MessageContent {

    private static final String TAG = "PinCommentReadMessage";

    private String pinUid;

    private long timestamp;

    public PinCommentReadMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Each key is applied only when present, so a payload without "timestamp" keeps the
            // default 0 rather than a parsed value.
            if (jsonObject.has("pinUid")) {
                this.setPinUid(jsonObject.optString("pinUid"));
            }
            if (jsonObject.has("timestamp")) {
                this.setTimestamp(jsonObject.optLong("timestamp"));
            }
        } catch (JSONException e) {
            // Fields set before the failing key are kept, and later ones stay at their defaults.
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
        // This write order is the contract with the Parcel constructor below. Swapping lines on
        // only one side would read the timestamp bytes as the string.
        dest.writeString(this.getPinUid());
        dest.writeLong(this.getTimestamp());
    }

    public static final Creator<PinCommentReadMessage> CREATOR = new Creator<PinCommentReadMessage>() {
        @Override
        public PinCommentReadMessage createFromParcel(Parcel source) {
            return new PinCommentReadMessage(source);
        }

        @Override
        public PinCommentReadMessage[] newArray(int size) {
            return new PinCommentReadMessage[size];
        }
    };

    public PinCommentReadMessage(Parcel in) {
        this.setPinUid(in.readString());
        this.setTimestamp(in.readLong());
    }

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
