/*
 * Defines an IM message content type carrying uid, appSign, appName and version, built the same
 * way as AppReadNoticeMessage but under its own tag value. encode writes JSON after passing each
 * field through getExpression, the byte[] constructor reads that JSON back without undoing the
 * marker conversion, and the Parcel pair copies the fields in a fixed order.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "SK:AppUpdateNotice", flag = 0)
public class AppUpdateNoticeMessage extends MessageContent implements Parcelable {
    private static final String TAG = "AppUpdateNoticeMessage";

    private String uid;
    private String appSign;
    private String appName;
    private String version;

    /**
     * Field order here must mirror writeToParcel; a mismatch silently shifts values between
     * fields.
     */
    protected AppUpdateNoticeMessage(Parcel in) {
        uid = ParcelUtils.readFromParcel(in);
        appSign = ParcelUtils.readFromParcel(in);
        appName = ParcelUtils.readFromParcel(in);
        version = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<AppUpdateNoticeMessage> CREATOR = new Creator<AppUpdateNoticeMessage>() {
        @Override
        public AppUpdateNoticeMessage createFromParcel(Parcel in) {
            return new AppUpdateNoticeMessage(in);
        }

        @Override
        public AppUpdateNoticeMessage[] newArray(int size) {
            return new AppUpdateNoticeMessage[size];
        }
    };

    /**
     * On malformed JSON the fields stay null after logging; an absent key gives "" via optString.
     * new String uses the default charset, which is UTF-8 on Android and matches encode.
     */
    public AppUpdateNoticeMessage(byte[] data) {
        String jsonStr = new String(data);

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            uid = jsonObject.optString("uid");
            appSign = jsonObject.optString("appSign");
            appName = jsonObject.optString("appName");
            version = jsonObject.optString("version");

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();

        // getExpression dereferences each value, so a null field throws NullPointerException out
        // of encode rather than into this catch.
        try {
            jsonObject.put("uid", getExpression(getUid()));
            jsonObject.put("appSign", getExpression(getAppSign()));
            jsonObject.put("appName", getExpression(getAppName()));
            jsonObject.put("version", getExpression(getVersion()));
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }


        // JSON left partly built by a failed put is still returned; the empty array only follows
        // an UnsupportedEncodingException, which UTF-8 does not raise.
        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }

        return new byte[0];

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, uid);
        ParcelUtils.writeToParcel(dest, appSign);
        ParcelUtils.writeToParcel(dest, appName);
        ParcelUtils.writeToParcel(dest, version);
    }

    /**
     * Scans for [/u<hex>] markers and appends the text between them untouched, e.g. 'x[/u4E2D]y'
     * becomes x, one char, then y; quoteReplacement keeps $ and backslashes in the inserted char
     * literal.
     */
    private String getExpression(String id) {
        Pattern p = Pattern.compile("\\[/u([0-9A-Fa-f]+)\\]");
        Matcher m = p.matcher(id);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String expStr = toExpressionChar(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(expStr));
        }
        m.appendTail(sb);
        Log.d("getExpression--", sb.toString());
        return sb.toString();
    }

    /**
     * Malformed hex or a code point past 0x10FFFF throws here and propagates out of encode; code
     * points above 0xFFFF become a surrogate pair.
     */
    private String toExpressionChar(String str) {
        int code = Integer.parseInt(str, 16);
        return String.valueOf(Character.toChars(code));
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAppSign() {
        return appSign;
    }

    public void setAppSign(String appSign) {
        this.appSign = appSign;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
