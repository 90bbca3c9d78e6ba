/*
 * Message content that holds four strings (uid, app sign, app name, version). On the wire it
 * travels as a UTF-8 JSON object, and in a Parcel as four strings. The byte constructor reads the
 * JSON that encode writes, and the Parcel constructor reads the strings in the order writeToParcel
 * writes them.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the client that an app's notice (by app sign and uid) was read elsewhere. Not stored or
 * counted.
 */
@MessageTag(value = "SK:AppReadNotice", flag = MessageTag.NONE)
public class AppReadNoticeMessage extends MessageContent implements Parcelable {

    private static final String TAG = "AppReadNoticeMessage";

    private String uid;
    private String appSign;
    private String appName;
    private String version;

    /**
     * Null data leaves every field null. Malformed JSON is logged and also leaves them null, since
     * parsing fails before any field is set. Keys missing from valid JSON become "", because
     * optString without a fallback returns an empty string.
     */
    public AppReadNoticeMessage(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            uid = json.optString("uid");
            appSign = json.optString("appSign");
            appName = json.optString("appName");
            version = json.optString("version");
        } catch (JSONException e) {
            RLog.e(TAG, "decode error", e);
        }
    }

    @Override
    public byte[] encode() {
        // putOpt skips null fields, so a message built from null data encodes as {}. Decoding that
        // gives "" for each field, not null.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("uid", uid);
            json.putOpt("appSign", appSign);
            json.putOpt("appName", appName);
            json.putOpt("version", version);
        } catch (JSONException e) {
            RLog.e(TAG, "encode error", e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getUid() {
        return uid;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersion() {
        return version;
    }

    public String getAppSign() {
        return appSign;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order matters: the Parcel constructor reads the fields back in exactly this
        // sequence.
        ParcelUtils.writeToParcel(dest, uid);
        ParcelUtils.writeToParcel(dest, appSign);
        ParcelUtils.writeToParcel(dest, appName);
        ParcelUtils.writeToParcel(dest, version);
    }

    protected AppReadNoticeMessage(Parcel in) {
        uid = ParcelUtils.readFromParcel(in);
        appSign = ParcelUtils.readFromParcel(in);
        appName = ParcelUtils.readFromParcel(in);
        version = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<AppReadNoticeMessage> CREATOR = new Creator<AppReadNoticeMessage>() {
        @Override
        public AppReadNoticeMessage createFromParcel(Parcel source) {
            return new AppReadNoticeMessage(source);
        }

        @Override
        public AppReadNoticeMessage[] newArray(int size) {
            return new AppReadNoticeMessage[size];
        }
    };
}
