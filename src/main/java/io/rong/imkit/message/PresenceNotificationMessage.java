/*
 * Carries a presence update for one target: a numeric type, target id, title, status value and
 * update time. The fields are decoded from a UTF-8 JSON payload and exposed only through getters.
 * The optX reads fill missing keys with defaults instead of failing: "" for the strings and 0 for
 * the numbers. writeToParcel and the protected Parcel constructor keep the same order: int type,
 * three strings, then the long time.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友在线推送信息
 */
@MessageTag(value = "RCE:PresNtf", flag = 16)
public class PresenceNotificationMessage extends MessageContent {
    private int type;
    private String targetId;
    private String title;       //标题
    private String value;       //状态
    private long updateDt;   //时间

    public int getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public long getUpdateDt() {
        return updateDt;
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
        // Write order type, targetId, title, value, updateDt is read back in the same order by the
        // Parcel constructor; change both together.
        dest.writeInt(this.type);
        dest.writeString(this.targetId);
        dest.writeString(this.title);
        dest.writeString(this.value);
        dest.writeLong(this.updateDt);
    }

    public PresenceNotificationMessage(byte[] data) {
        try {
            String jsonStr = new String(data, "UTF-8");
            // optString gives "" and optInt/optLong give 0 for absent keys, so a sparse payload
            // still fills every field.
            JSONObject object = new JSONObject(jsonStr);
            type = object.optInt("type");
            targetId = object.optString("targetId");
            title = object.optString("title");
            value = object.optString("value");
            updateDt = object.optLong("updateDt");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Protected, so outside code rebuilds instances only through CREATOR.
     */
    protected PresenceNotificationMessage(Parcel in) {
        this.type = in.readInt();
        this.targetId = in.readString();
        this.title = in.readString();
        this.value = in.readString();
        this.updateDt = in.readLong();
    }

    public static final Creator<PresenceNotificationMessage> CREATOR = new Creator<PresenceNotificationMessage>() {
        @Override
        public PresenceNotificationMessage createFromParcel(Parcel source) {
            return new PresenceNotificationMessage(source);
        }

        @Override
        public PresenceNotificationMessage[] newArray(int size) {
            return new PresenceNotificationMessage[size];
        }
    };
}
