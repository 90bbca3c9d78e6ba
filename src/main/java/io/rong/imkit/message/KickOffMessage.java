/*
 * Wraps one integer command type, as JSON {"cmdType": n} on the wire and as a single parcel int
 * inside the app. The byte constructor and encode mirror each other: {"cmdType":2} decodes to
 * cmdType 2 and encodes back to the same JSON. setCmdType changes what encode sends.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 0, value = "RCE:KickoffMsg")
public class KickOffMessage extends MessageContent implements Parcelable {
    private static final String TAG = "KickOffMessage";

    protected KickOffMessage(Parcel in) {
        // Must mirror writeToParcel, which writes only cmdType through ParcelUtils.
        this.cmdType = ParcelUtils.readIntFromParcel(in);
    }

    public KickOffMessage(byte[] data) {
        String str = new String(data);
        try {
            JSONObject jsonObj = new JSONObject(str);
            // optInt gives 0 when "cmdType" is missing or not numeric; on a parse failure cmdType
            // keeps its default 0 as well.
            this.cmdType = jsonObj.optInt("cmdType");
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("cmdType", this.getCmdType());
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            SLog.e("Teams-Message", TAG, "UnsupportedEncodingException ", e);
        }
        // The encoding-failure path returns an empty array rather than null.
        return new byte[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, this.cmdType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<KickOffMessage> CREATOR = new Creator<KickOffMessage>() {
        @Override
        public KickOffMessage createFromParcel(Parcel source) {
            return new KickOffMessage(source);
        }

        @Override
        public KickOffMessage[] newArray(int size) {
            return new KickOffMessage[size];
        }
    };


    /**
     * Defaults to 0 until a constructor or setCmdType assigns it.
     */
    private int cmdType;

    public int getCmdType() {
        return cmdType;
    }


    public void setCmdType(int cmdType) {
        this.cmdType = cmdType;
    }
}
