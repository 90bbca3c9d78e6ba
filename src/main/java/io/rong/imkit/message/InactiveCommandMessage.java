/*
 * Holds a command naming a user id and a reason, read from received JSON bytes or from a parcel.
 * encode returns an empty array and carries neither field. The parcel pair writes and reads userId
 * before reason, so both methods must change together.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 16, value = "RCE:InactiveCmd")
public class InactiveCommandMessage extends MessageContent {
    private String userId;
    private String reason;

    public InactiveCommandMessage(byte[] data) {
        String str = new String(data);
        try {
            JSONObject jsonObj = new JSONObject(str);
            // optString returns "" for an absent key; if the JSON fails to parse, both fields stay
            // null instead.
            this.userId = jsonObj.optString("userId");
            this.reason = jsonObj.optString("reason");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the parcel constructor's reads.
        dest.writeString(userId);
        dest.writeString(reason);
    }

    /**
     * Reads in writeToParcel's order: userId, then reason.
     */
    protected InactiveCommandMessage(Parcel in) {
        this.userId = in.readString();
        this.reason = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<InactiveCommandMessage> CREATOR = new Parcelable.Creator<InactiveCommandMessage>() {
        @Override
        public InactiveCommandMessage createFromParcel(Parcel source) {
            return new InactiveCommandMessage(source);
        }

        @Override
        public InactiveCommandMessage[] newArray(int size) {
            return new InactiveCommandMessage[size];
        }
    };
}
