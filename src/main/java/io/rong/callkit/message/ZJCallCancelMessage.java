/*
 * Message content sent when a call is cancelled or ended. It carries content text, a uniqueId,
 * media type, duration, hangup reason, related id, an optional extra string and optional user
 * info. encode writes JSON, putting HANGUP and AUDIO in place of null enums, and the byte[]
 * constructor parses it back. The parcel methods keep the order documented on writeToParcel.
 * obtain and the String constructor both set only content and leave the rest at defaults.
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
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话终端消息
 */
@MessageTag(flag = 3, value = "ZJ:CancelMsg")
public class ZJCallCancelMessage extends MessageContent {
    private static final String TAG = "ZJCallCancelMessage";
    /**
     * Overrides the base extra accessors, so the value is stored here. Both encode and the parcel
     * methods read it through getExtra.
     */
    protected String extra;   //融云扩展字段(json 格式字符串)
    private String content;

    private long uniqueId;

    /**
     * 媒体视频类型
     */
    private CallMediaType mediaType;

    /**
     * 时长
     */
    private String duration;

    /**
     * 挂断原因
     */
    private CallDisconnectedReason hangupReason;

    /**
     * senderUserId and conversationType are written by neither encode nor writeToParcel, so they
     * exist only on the local instance.
     */
    private String senderUserId;

    private int conversationType;
    private String relatedId;

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    public String getExtra() {
        return this.extra;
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

    public String getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(String relatedId) {
        this.relatedId = relatedId;
    }

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();
        try {
            // With put, a null value removes the key in org.json, so a null content, duration or
            // relatedId simply has no key in the output.
            object.put("uniqueId", uniqueId);
            object.put("content", content);
            // A null hangupReason goes out as HANGUP and a null mediaType as AUDIO, so both keys
            // are always present.
            object.put("hangupReason", (hangupReason == null ? CallDisconnectedReason.HANGUP : hangupReason).getValue());
            object.put("mediaType", (mediaType == null ? CallMediaType.AUDIO : mediaType).getValue());
            // Both null and "" count as empty, so extra is written only when it has text.
            if (!TextUtils.isEmpty(getExtra())) {
                object.put("extra", getExtra());
            }
            object.put("duration", duration);
            // The user object comes from the base class; the key is added only when that object is
            // non-null.
            if (getJSONUserInfo() != null) {
                object.putOpt("user", getJSONUserInfo());
            }
            object.put("relatedId", relatedId);
        } catch (JSONException e) {
            // Errors here are logged under the literal tag "CallSTerminateMessage", not TAG.
            SLog.e("Teams-VideoMeeting", "CallSTerminateMessage", "JSONException, " + e.getMessage());
        }
        byte[] data = null;
        try {
            data = object.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    public ZJCallCancelMessage() {
    }

    /**
     * Builds the same message as the String constructor: only content is set.
     */
    public static ZJCallCancelMessage obtain(String content) {
        ZJCallCancelMessage message = new ZJCallCancelMessage();
        message.setContent(content);
        return message;
    }

    /**
     * An encoding failure is ignored, leaving jsonStr null for the parse below.
     */
    public ZJCallCancelMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            this.setUniqueId(jsonObj.optLong("uniqueId"));
            // optString gives "" for absent duration, content and relatedId, and optLong gives 0
            // for uniqueId.
            this.setDuration(jsonObj.optString("duration"));
            this.setContent(jsonObj.optString("content"));
            this.setHangupReason(CallDisconnectedReason.getValueOf(jsonObj.optString("hangupReason")));
            this.setMediaType(CallMediaType.getValueOf(jsonObj.optString("mediaType")));
            // The has check keeps extra null when the key is absent, unlike the other string
            // fields, which become "".
            if (jsonObj.has("extra")) {
                this.setExtra(jsonObj.optString("extra"));
            }
            if (jsonObj.has("user")) {
                // getJSONObject throws if "user" is not a JSON object. The catch then skips the
                // remaining steps, so relatedId stays null even though the earlier fields are set.
                this.setUserInfo(this.parseJsonToUserInfo(jsonObj.getJSONObject("user")));
            }
            this.setRelatedId(jsonObj.optString("relatedId"));
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting", "CallSTerminateMessage", "JSONException, " + e.getMessage());
        }
    }

    public ZJCallCancelMessage(String content) {
        setContent(content);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is uniqueId, extra, content, duration, hangupReason, mediaType, relatedId, user info.
     * It must match ZJCallCancelMessage(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, getUniqueId());
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, duration);
        // 这里不能直接 ::getValue 需要给默认值 HANGUP / AUDIO 有些业务一开始未进行初始化
        ParcelUtils.writeToParcel(dest, (hangupReason == null ? CallDisconnectedReason.HANGUP : hangupReason).getValue());
        ParcelUtils.writeToParcel(dest, (mediaType == null ? CallMediaType.AUDIO : mediaType).getValue());
        ParcelUtils.writeToParcel(dest, relatedId);
        // User info goes last as a parcelable and is read back with UserInfo.class, so it must
        // stay the final value in both methods.
        ParcelUtils.writeToParcel(dest, getUserInfo());
    }

    /**
     * Reads back in the order documented on writeToParcel; each enum comes back from its value
     * through getValueOf.
     */
    public ZJCallCancelMessage(Parcel in) {
        setUniqueId(ParcelUtils.readLongFromParcel(in));
        setExtra(ParcelUtils.readFromParcel(in));
        setContent(ParcelUtils.readFromParcel(in));
        setDuration(ParcelUtils.readFromParcel(in));
        setHangupReason(CallDisconnectedReason.getValueOf(ParcelUtils.readFromParcel(in)));
        setMediaType(CallMediaType.getValueOf(ParcelUtils.readFromParcel(in)));
        setRelatedId(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    }

    /**
     * Parcelable requires this CREATOR; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<ZJCallCancelMessage> CREATOR = new Parcelable.Creator<ZJCallCancelMessage>() {
        @Override
        public ZJCallCancelMessage createFromParcel(Parcel source) {
            return new ZJCallCancelMessage(source);
        }

        @Override
        public ZJCallCancelMessage[] newArray(int size) {
            return new ZJCallCancelMessage[size];
        }
    };
}
