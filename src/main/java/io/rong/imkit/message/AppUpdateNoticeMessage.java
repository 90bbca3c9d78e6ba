/*
 * Carries an app-update notice of five string fields between JSON bytes and Android parcels.
 * Decoding keeps the fields as received. Encoding first turns each "[/uXXXX]" token into its
 * character through getExpression and toExpressionChar, so a decode followed by an encode converts
 * the tokens. The parcel constructor and writeToParcel must keep the same field order.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "SK:AppUpdateNotice", flag = MessageTag.NONE)
public class AppUpdateNoticeMessage extends MessageContent implements Parcelable {

    private static final String TAG = "AppUpdateNoticeMessage";

    private String uid;

    private String appSign;

    private String appName;

    private String version;

    private String content;

    /**
     * Reads in the order writeToParcel writes: uid, appSign, appName, version, content.
     */
    protected AppUpdateNoticeMessage(Parcel in) {
        this.uid = ParcelUtils.readFromParcel(in);
        this.appSign = ParcelUtils.readFromParcel(in);
        this.appName = ParcelUtils.readFromParcel(in);
        this.version = ParcelUtils.readFromParcel(in);
        this.content = ParcelUtils.readFromParcel(in);
    }

    /**
     * 构造函数
     *
     * @param data 传入 byte[]
     */
    public AppUpdateNoticeMessage(byte[] data) {

        // Decoded with the platform default charset, while encode writes UTF-8. A missing key
        // becomes an empty string through optString. If the JSON cannot be parsed, all fields stay
        // null because the object is built before any field is read.
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            uid = jsonObject.optString("uid");
            appSign = jsonObject.optString("appSign");
            appName = jsonObject.optString("appName");
            version = jsonObject.optString("version");
            content = jsonObject.optString("content");

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
    }

    @Override
    public byte[] encode() {

        // Every field passes through getExpression first; a null field is left out of the JSON.
        // Example: "hi[/u41]" is sent as "hiA".
        JSONObject json = new JSONObject();

        try {
            json.put("uid", getExpression(getUid()));
            json.put("appSign", getExpression(getAppSign()));
            json.put("appName", getExpression(getAppName()));
            json.put("version", getExpression(getVersion()));
            json.put("content", getExpression(getContent()));

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
        try {
            // If UTF-8 is unavailable, an empty array is returned rather than null.
            return json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            SLog.e("Teams-Message", TAG, "UnsupportedEncodingException ", e);
        }
        return new byte[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, uid);
        ParcelUtils.writeToParcel(dest, appSign);
        ParcelUtils.writeToParcel(dest, appName);
        ParcelUtils.writeToParcel(dest, version);
        ParcelUtils.writeToParcel(dest, content);
    }

    // Replaces "[/uXXXX]" tokens with the character of that hex code point
    private String getExpression(String str) {
        // The hex run has no length limit. A token over 8 digits or above 0x10FFFF is kept as it
        // is (see toExpressionChar).
        if (str == null) {
            return null;
        }
        String regex = "\\[/u([0-9A-Fa-f]+)\\]";
        // The pattern is compiled again on every call, which is once per field during encode.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            // quoteReplacement stops a produced "$" or "\" from being read as a group reference or
            // an escape. For example, "[/u24]" yields "$", which appendReplacement would otherwise
            // reject.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(toExpressionChar(matcher.group(1))));
        }
        // Copies the text after the last token, so a string with no token comes back unchanged.
        matcher.appendTail(sb);
        Log.d("getExpression--", sb.toString());
        return sb.toString();
    }

    private String toExpressionChar(String str) {

        try {
            // A code point above 0xFFFF gives two chars, so "1F600" yields a surrogate pair.
            // Digits beyond int range make parseInt throw NumberFormatException, which is a
            // subclass of IllegalArgumentException. Character.toChars throws
            // IllegalArgumentException for invalid code points, so both cases land in the catch.
            return String.valueOf(Character.toChars(Integer.parseInt(str, 16)));
        } catch (IllegalArgumentException e) {
            // Rebuilds the original token so the text is left as it was.
            return "[/u" + str + "]";
        }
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


}
