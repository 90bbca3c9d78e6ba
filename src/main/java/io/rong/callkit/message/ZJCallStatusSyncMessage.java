/*
 * Carries a meeting status code and a platform string as an IM message. encode() and the byte[]
 * constructor move the two fields as UTF-8 JSON. writeToParcel() and the Parcel constructor,
 * reached through CREATOR, move them between Android components in the order type, then platform.
 */
package io.rong.callkit.message;

import android.os.Parcel;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "ZJ:MeetingStatusSync", flag = 16)
public class ZJCallStatusSyncMessage extends MessageContent {
    private static final String TAG = "ZJCallStatusSyncMessage";

    private int type; // 1起始，2挂断
    private String platform;

    public ZJCallStatusSyncMessage() {

    }

    /**
     * Builds an outgoing message in one step; the no-argument constructor plus setters gives the
     * same result.
     */
    public ZJCallStatusSyncMessage(int type, String platform) {
        this.type = type;
        this.platform = platform;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }


    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // type is always written, since an int is never null; putOpt leaves platform out when
            // it is null.
            jsonObject.putOpt("type", type);
            jsonObject.putOpt("platform", platform);
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting", TAG, "JSONException, " + e.getMessage());

        }

        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when UTF-8 encoding throws.
        return null;
    }

    /**
     * A missing type decodes as 0, which is neither 1 nor 2. A missing platform decodes as an
     * empty string, not null.
     */
    public ZJCallStatusSyncMessage(byte[] data) {
        String jsonData = null;
        try {
            jsonData = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            type = jsonObject.optInt("type");
            platform = jsonObject.optString("platform");
        } catch (JSONException e) {
            // On malformed JSON the error is logged and type stays 0 and platform null.
            SLog.e("Teams-VideoMeeting", TAG, "JSONException, " + e.getMessage());
        }
    }

    /**
     * The Parcel constructor must read in this same order: the int type first, then the platform
     * string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, type);
        ParcelUtils.writeToParcel(dest, platform);
    }

    public ZJCallStatusSyncMessage(Parcel in) {
        type = ParcelUtils.readIntFromParcel(in);
        platform = ParcelUtils.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild the message from a Parcel through the constructor above and to
     * allocate typed arrays.
     */
    public static final Creator<ZJCallStatusSyncMessage> CREATOR = new Creator<ZJCallStatusSyncMessage>() {
        @Override
        public ZJCallStatusSyncMessage createFromParcel(Parcel source) {
            return new ZJCallStatusSyncMessage(source);
        }

        @Override
        public ZJCallStatusSyncMessage[] newArray(int size) {
            return new ZJCallStatusSyncMessage[size];
        }
    };
}
