/*
 * Tells the other side that a call has ended. It carries the call's id, text, duration, hang-up
 * reason, media type and an optional extra string. encode() and the byte[] constructor move it
 * through the message library as UTF-8 JSON, and writeToParcel() with the Parcel constructor move
 * it between Android components through CREATOR. A null reason is sent as HANGUP and a null media
 * type as AUDIO in both forms. obtain() and the String constructor build an outgoing message from
 * text alone.
 */
package io.rong.callkit.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 会话终止消息
 */
@MessageTag(value = "ZJ:VSTMsg", flag = 1)
public class ZJCallSTerminateMessage extends MessageContent {
    private static final String TAG = "CallSTerminateMessage";

    private String duration;
    private CallDisconnectedReason hangupReason;
    private String senderUserId;
    private int conversationType;//会话类型
    private String content;
    private long uniqueId;
    /**
     * Backs the overridden getExtra/setExtra, so the extra string is held in this class. It is
     * written to the JSON only when non-empty, but always to the parcel.
     */
    protected String extra;

    private CallMediaType mediaType;

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    public String getExtra() {
        return extra;
    }

    @Override
    public void setExtra(String extra) {
        this.extra = extra;
    }

    public CallDisconnectedReason getHangupReason() {
        return hangupReason;
    }

    public void setHangupReason(CallDisconnectedReason hangupReason) {
        this.hangupReason = hangupReason;
    }

    public CallMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(CallMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // put() is used here. In Android's org.json a null value removes the key, so a null
            // content or duration is left out, and the decoder turns it into an empty string.
            jsonObject.put("uniqueId", uniqueId);
            jsonObject.put("content", content);
            // A null reason falls back to HANGUP, so the receiver always finds a hangupReason key.
            jsonObject.put("hangupReason", (hangupReason != null ? hangupReason : CallDisconnectedReason.HANGUP).getValue());
            jsonObject.put("mediaType", (mediaType != null ? mediaType : CallMediaType.AUDIO).getValue());
            // Null or empty extra is left out. The decoder calls setExtra only when the key
            // exists, so on the receiving side extra then stays null.
            if (!TextUtils.isEmpty(getExtra())) {
                jsonObject.put("extra", getExtra());
            }
            jsonObject.put("duration", duration);
            if (getJSONUserInfo() != null) {
                jsonObject.putOpt("user", getJSONUserInfo());
            }
        } catch (JSONException e) {
            // A JSON error is only logged, and whatever keys were already put are still
            // serialized.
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

    public ZJCallSTerminateMessage() {
    }

    /**
     * Sets only the content. uniqueId stays 0, and reason and media type stay null until set,
     * which encode() then sends as HANGUP and AUDIO.
     */
    public static ZJCallSTerminateMessage obtain(String content) {
        ZJCallSTerminateMessage message = new ZJCallSTerminateMessage();
        message.setContent(content);
        return message;
    }

    /**
     * Decodes the JSON from encode(). A charset error is not logged and leaves jsonData null.
     * Missing keys give 0 for uniqueId and an empty string for duration and content.
     */
    public ZJCallSTerminateMessage(byte[] data) {
        String jsonData = null;
        try {
            jsonData = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            uniqueId = jsonObject.optLong("uniqueId");
            duration = jsonObject.optString("duration");
            content = jsonObject.optString("content");
            // Reason and media type arrive as their values and are mapped back with getValueOf;
            // encode() always writes both keys.
            hangupReason = CallDisconnectedReason.getValueOf(jsonObject.optString("hangupReason"));
            mediaType = CallMediaType.getValueOf(jsonObject.optString("mediaType"));
            if (jsonObject.has("extra")) {
                setExtra(jsonObject.optString("extra"));
            }

            if (jsonObject.has("user")) {
                setUserInfo(parseJsonToUserInfo(jsonObject.getJSONObject("user")));
            }
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting", "CallSTerminateMessage", "JSONException, " + e.getMessage());
        }
    }

    /**
     * Same result as obtain(content), in constructor form.
     */
    public ZJCallSTerminateMessage(final String content) {
        setContent(content);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /**
     * The parcel order is uniqueId, extra, content, duration, reason, media type. The Parcel
     * constructor reads in that same order, so any change has to be made in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, uniqueId);
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, duration);
        ParcelUtils.writeToParcel(dest, (hangupReason != null ? hangupReason : CallDisconnectedReason.HANGUP).getValue());
        ParcelUtils.writeToParcel(dest, (mediaType != null ? mediaType : CallMediaType.AUDIO).getValue());
    }

    /**
     * Reads through the setters in writeToParcel's order. Reason and media type go straight to
     * getValueOf; writeToParcel always writes a value for both, since nulls become HANGUP and
     * AUDIO.
     */
    public ZJCallSTerminateMessage(Parcel in) {
        setUniqueId(ParcelUtils.readLongFromParcel(in));
        setExtra(ParcelUtils.readFromParcel(in));
        setContent(ParcelUtils.readFromParcel(in));
        setDuration(ParcelUtils.readFromParcel(in));
        setHangupReason(CallDisconnectedReason.getValueOf(ParcelUtils.readFromParcel(in)));
        setMediaType(CallMediaType.getValueOf(ParcelUtils.readFromParcel(in)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild a terminate message from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<ZJCallSTerminateMessage> CREATOR = new Parcelable.Creator<ZJCallSTerminateMessage>() {

        @Override
        public ZJCallSTerminateMessage createFromParcel(Parcel source) {
            return new ZJCallSTerminateMessage(source);
        }

        @Override
        public ZJCallSTerminateMessage[] newArray(int size) {
            return new ZJCallSTerminateMessage[size];
        }
    };
}
