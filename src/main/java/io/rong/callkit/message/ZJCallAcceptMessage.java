/*
 * Message content sent when a call is accepted, holding a long uniqueId, a media id, a device id
 * and a CallMediaType. encode writes them as UTF-8 JSON and the byte[] constructor reads them
 * back. writeToParcel and the Parcel constructor move the same four values by position. Whenever
 * mediaType is written out and is still null, AUDIO is used instead, so a receiver gets AUDIO.
 */
package io.rong.callkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.common.util.log.SLog;

import io.rong.callkit.zj.call.CallMediaType;
import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接受通话消息
 */
@MessageTag(flag = 0, value = "ZJ:VCAccept")
public class ZJCallAcceptMessage extends MessageContent {

    /**
     * 日志TAG
     */
    private static final String TAG = "VoIPAcceptMessage";

    /**
     * 唯一ID（用户通知）
     */
    private long uniqueId;

    /**
     * 媒体视频类型
     */
    private CallMediaType mediaType;

    private String mediaId;

    /**
     * 设备ID
     */
    private String deviceId;

    /**
     * @param in 消息Parcelable
     */
    public ZJCallAcceptMessage(Parcel in) {
        // Reads uniqueId, mediaId, deviceId, then mediaType, the same order writeToParcel writes
        // them.
        setUniqueId(ParcelUtils.readLongFromParcel(in));
        setMediaId(ParcelUtils.readFromParcel(in));
        setDeviceId(ParcelUtils.readFromParcel(in));
        // The media type travels as the value returned by getValue and is turned back into the
        // enum by CallMediaType.getValueOf.
        setMediaType(CallMediaType.getValueOf(ParcelUtils.readFromParcel(in)));
    }

    public ZJCallAcceptMessage() {
    }

    /**
     * Missing keys fall back to the org.json defaults: optLong gives 0 for uniqueId and optString
     * gives "" for the ids and the media type string.
     */
    public ZJCallAcceptMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            this.setUniqueId(jsonObj.optLong("uniqueId"));
            this.setMediaId(jsonObj.optString("mediaId"));
            this.setDeviceId(jsonObj.optString("deviceId"));
            this.setMediaType(CallMediaType.getValueOf(jsonObj.optString("mediaType")));
        } catch (JSONException e) {
            // On a parse failure the error is logged and the fields keep their defaults, 0 and
            // null.
            SLog.e("Teams-VideoMeeting", TAG, "JSONException, " + e.getMessage());
        }

    }

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public CallMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(CallMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();
        try {
            // uniqueId is a primitive long, so its key is always present; null mediaId or deviceId
            // values are left out by putOpt.
            object.putOpt("uniqueId", getUniqueId());
            // A null mediaType is encoded as AUDIO, so the JSON always has a mediaType key.
            object.putOpt("mediaType", (getMediaType() != null ? getMediaType() : CallMediaType.AUDIO).getValue());
            object.putOpt("mediaId", getMediaId());
            object.putOpt("deviceId", getDeviceId());
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting", TAG, "JSONException, " + e.getMessage());
        }
        byte[] data = null;
        try {
            // If encoding fails, data stays null and null is returned.
            data = object.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, uniqueId, mediaId, deviceId, then mediaType, must match the Parcel
        // constructor.
        ParcelUtils.writeToParcel(dest, getUniqueId());
        ParcelUtils.writeToParcel(dest, getMediaId());
        ParcelUtils.writeToParcel(dest, getDeviceId());
        // 这里不能直接 ::getValue 需要给默认值 AUDIO 有些业务一开始未进行初始化
        ParcelUtils.writeToParcel(dest, (getMediaType() != null ? getMediaType() : CallMediaType.AUDIO).getValue());
    }

    /**
     * Parcelable requires this CREATOR; it rebuilds the message through the Parcel constructor.
     */
    public static final Parcelable.Creator<ZJCallAcceptMessage> CREATOR = new Parcelable.Creator<ZJCallAcceptMessage>() {
        @Override
        public ZJCallAcceptMessage createFromParcel(Parcel source) {
            return new ZJCallAcceptMessage(source);
        }

        @Override
        public ZJCallAcceptMessage[] newArray(int size) {
            return new ZJCallAcceptMessage[size];
        }
    };
}
