/*
 * Message content sent when a call is hung up, holding a long uniqueId and a
 * CallDisconnectedReason. encode writes both as UTF-8 JSON and the byte[] constructor parses them
 * back. writeToParcel and the Parcel constructor move the same two values by position. The reason
 * is carried as its getValue form and rebuilt with CallDisconnectedReason.getValueOf.
 */
package io.rong.callkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.common.util.log.SLog;

import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 通话挂断消息
 */
@MessageTag(flag = 0, value = "ZJ:VCHangup")
public class ZJCallHangupMessage extends MessageContent {

    /**
     * 日志TAG
     */
    private static final String TAG = "VoIPHangupMessage";

    /**
     * 唯一ID（用户通知）
     */
    private long uniqueId;

    /**
     * 挂断原因
     */
    private CallDisconnectedReason hangupReason;


    /**
     * @param in 消息Parcelable
     */
    public ZJCallHangupMessage(Parcel in) {
        // Reads uniqueId first and the reason second, the same order writeToParcel uses.
        setUniqueId(ParcelUtils.readLongFromParcel(in));
        setHangupReason(CallDisconnectedReason.getValueOf(ParcelUtils.readFromParcel(in)));
    }

    public ZJCallHangupMessage() {
    }

    /**
     * A missing uniqueId decodes as 0 through optLong, and a missing hangupReason is passed to
     * getValueOf as "".
     */
    public ZJCallHangupMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            this.setUniqueId(jsonObj.optLong("uniqueId"));
            this.setHangupReason(CallDisconnectedReason.getValueOf(jsonObj.optString("hangupReason")));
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

    public CallDisconnectedReason getHangupReason() {
        return hangupReason;
    }

    public void setHangupReason(CallDisconnectedReason hangupReason) {
        this.hangupReason = hangupReason;
    }

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();
        try {
            // uniqueId is a primitive long, so its key is always written.
            object.putOpt("uniqueId", getUniqueId());
            // There is no default here, so hangupReason must be set before encode is called.
            // Dereferencing a null reason throws, and the JSONException handler does not catch
            // that.
            object.putOpt("hangupReason", getHangupReason().getValue());
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting", TAG, "JSONException, " + e.getMessage());
        }
        byte[] data = null;
        try {
            // If the UTF-8 conversion fails, data stays null and null is returned.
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
        // uniqueId is written before the reason, and the Parcel constructor must read them in that
        // same order.
        ParcelUtils.writeToParcel(dest, getUniqueId());
        // Unlike encode, a null hangupReason is written here as HANGUP, as in the cancel message.
        CallDisconnectedReason reason = getHangupReason() != null ? getHangupReason() : CallDisconnectedReason.HANGUP;
        ParcelUtils.writeToParcel(dest, reason.getValue());
    }

    /**
     * Parcelable requires this CREATOR; it rebuilds the message through the Parcel constructor.
     */
    public static final Parcelable.Creator<ZJCallHangupMessage> CREATOR = new Parcelable.Creator<ZJCallHangupMessage>() {
        @Override
        public ZJCallHangupMessage createFromParcel(Parcel source) {
            return new ZJCallHangupMessage(source);
        }

        @Override
        public ZJCallHangupMessage[] newArray(int size) {
            return new ZJCallHangupMessage[size];
        }
    };
}
