/*
 * Carries the media type that one side of a call switched to, sent to the other side as message
 * content tagged ZJ:VCModifyMedia. Its single field travels two ways. One is UTF-8 JSON under the
 * key mediaType, through encode and the byte[] constructor. The other is a Parcel, through
 * writeToParcel and the Parcel constructor that CREATOR calls. Both writing paths send AUDIO when
 * no type was set, while the JSON reading path leaves the field null when the text fails to parse.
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
 * Description: 通话媒体切换消息（音频/视频），通话一方切换后通知对方
 */
@MessageTag(flag = 0, value = "ZJ:VCModifyMedia")
public class ZJCallModifyMediaMessage extends MessageContent {

    private static final String TAG = "VoIPModifyMediaMessage";

    /**
     * 切换后的媒体类型
     */
    private CallMediaType mediaType;

    public ZJCallModifyMediaMessage() {
    }

    public ZJCallModifyMediaMessage(Parcel in) {
        // Reads the one value writeToParcel wrote, so any added field must be read here in the
        // same order it is written there.
        setMediaType(CallMediaType.getValueOf(ParcelUtils.readFromParcel(in)));
    }

    /**
     * A message without a media type (or one that does not parse) reads as AUDIO.
     */
    public ZJCallModifyMediaMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A JSON error is only logged, leaving mediaType unchanged, which is null on a newly built
        // object.
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            setMediaType(CallMediaType.getValueOf(jsonObj.optString("mediaType")));
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting", TAG, "JSONException, " + e.getMessage());
        }
    }

    public CallMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(CallMediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();
        try {
            // A null type is sent as AUDIO so the receiver always gets a value, and the key must
            // stay the same as the one the byte[] constructor reads.
            object.putOpt("mediaType", (mediaType == null ? CallMediaType.AUDIO : mediaType).getValue());
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting", TAG, "JSONException, " + e.getMessage());
        }
        byte[] data = null;
        try {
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
        // Same null-to-AUDIO rule as encode, keeping the Parcel and JSON forms in step.
        ParcelUtils.writeToParcel(dest, (mediaType == null ? CallMediaType.AUDIO : mediaType).getValue());
    }

    public static final Parcelable.Creator<ZJCallModifyMediaMessage> CREATOR = new Parcelable.Creator<ZJCallModifyMediaMessage>() {
        @Override
        public ZJCallModifyMediaMessage createFromParcel(Parcel source) {
            return new ZJCallModifyMediaMessage(source);
        }

        @Override
        public ZJCallModifyMediaMessage[] newArray(int size) {
            return new ZJCallModifyMediaMessage[size];
        }
    };
}
