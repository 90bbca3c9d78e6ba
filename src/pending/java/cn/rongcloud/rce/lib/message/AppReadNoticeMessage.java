/*
 * Defines an IM message content type carrying four strings: uid, appSign, appName and version. It
 * moves as JSON bytes built by encode and read back by the byte[] constructor, or as an Android
 * Parcel written by writeToParcel and read through CREATOR and the Parcel constructor. On encode
 * each field first passes through getExpression, which turns [/u<hex>] markers into real
 * characters; the byte[] constructor does not turn them back.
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

@MessageTag(value = "SK:AppReadNotice", flag = 0)
public class AppReadNoticeMessage extends MessageContent implements Parcelable {
    private static final String TAG = "AppReadNoticeMessage";

    private String uid;
    private String appSign;
    private String appName;
    private String version;

    /**
     * Reads in the same order writeToParcel writes; changing one order without the other shifts
     * every field into the wrong slot.
     */
    protected AppReadNoticeMessage(Parcel in) {
        uid = ParcelUtils.readFromParcel(in);
        appSign = ParcelUtils.readFromParcel(in);
        appName = ParcelUtils.readFromParcel(in);
        version = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<AppReadNoticeMessage> CREATOR = new Creator<AppReadNoticeMessage>() {
        @Override
        public AppReadNoticeMessage createFromParcel(Parcel in) {
            return new AppReadNoticeMessage(in);
        }

        @Override
        public AppReadNoticeMessage[] newArray(int size) {
            return new AppReadNoticeMessage[size];
        }
    };

    /**
     * Decodes with the platform default charset while encode writes UTF-8; on Android the default
     * is UTF-8, so they agree. Malformed JSON is logged and leaves all four fields null, while a
     * missing key becomes an empty string via optString.
     */
    public AppReadNoticeMessage(byte[] data) {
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

        // A null field makes Pattern.matcher throw NullPointerException inside getExpression,
        // which this catch does not handle, so all four fields must be set before encode.
        try {
            jsonObject.put("uid", getExpression(getUid()));
            jsonObject.put("appSign", getExpression(getAppSign()));
            jsonObject.put("appName", getExpression(getAppName()));
            jsonObject.put("version", getExpression(getVersion()));
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }


        try {
            // If a put above failed, the fields added before it are still encoded; Java always
            // supports UTF-8, so the empty array below is not reached in practice.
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
     * Copies text outside markers unchanged and swaps each [/u<hex>] marker for its code point,
     * e.g. 'a[/u41]b' becomes 'aAb'; quoteReplacement keeps a $ or backslash in the result from
     * being read as a group reference.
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
     * A code point above 0xFFFF yields two chars. Too many hex digits make parseInt throw
     * NumberFormatException and values past 0x10FFFF make toChars throw IllegalArgumentException,
     * neither caught in encode.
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
