/*
 * Holds one long, uniqueId, and moves it either as UTF-8 JSON through encode and the byte[]
 * constructor or through a Parcel via writeToParcel and the Parcel constructor that CREATOR calls.
 * Each path writes and reads only that field, so a new field has to be added to all four methods,
 * in matching order for the Parcel. The id stays 0 when it was never set or could not be read.
 */
package io.rong.callkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 被叫振铃消息，被叫方收到呼叫邀请并开始振铃时通知主叫方
 */
@MessageTag(flag = 0, value = "ZJ:VCRinging")
public class ZJCallRingingMessage extends MessageContent {

    private static final String TAG = "VoIPRingingMessage";

    /**
     * 唯一ID（与呼叫邀请一致）
     */
    private long uniqueId;

    public ZJCallRingingMessage() {
    }

    public ZJCallRingingMessage(Parcel in) {
        // Reads the long from the same position writeToParcel writes it.
        uniqueId = ParcelUtils.readLongFromParcel(in);
    }

    public ZJCallRingingMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // optLong gives 0 when the key is absent or not a number, so a missing id is not
            // treated as an error.
            uniqueId = jsonObj.optLong("uniqueId");
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting", TAG, "JSONException, " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();
        try {
            // The long is boxed and never null, so putOpt always writes it, even when it is 0.
            object.putOpt("uniqueId", uniqueId);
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
        ParcelUtils.writeToParcel(dest, uniqueId);
    }

    public static final Parcelable.Creator<ZJCallRingingMessage> CREATOR = new Parcelable.Creator<ZJCallRingingMessage>() {
        @Override
        public ZJCallRingingMessage createFromParcel(Parcel source) {
            return new ZJCallRingingMessage(source);
        }

        @Override
        public ZJCallRingingMessage[] newArray(int size) {
            return new ZJCallRingingMessage[size];
        }
    };
}
