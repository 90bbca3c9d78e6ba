/*
 * Defines an IM message content type carrying a Markdown title and text. Instances come from the
 * (title, text) constructor or obtain. encode sends them out as UTF-8 JSON with [/u<hex>] markers
 * expanded by getExpression, and the byte[] constructor reads them back. The Parcel constructor,
 * CREATOR and writeToParcel carry them across processes. Unlike the two notice messages, its tag
 * uses flag 3 instead of 0.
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

@MessageTag(value = "SK:Markdown", flag = 3)
public class MarkDownContentMessage extends MessageContent implements Parcelable {
    private static final String TAG = "MarkDownContentMessage";
    private String title;
    private String text;

    /**
     * Neither argument is checked; a null one later makes encode throw.
     */
    public MarkDownContentMessage(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public static MarkDownContentMessage obtain(String title, String text) {
        return new MarkDownContentMessage(title,text);
    }

    /**
     * Reads title then text, the order writeToParcel writes them.
     */
    protected MarkDownContentMessage(Parcel in) {
        title = ParcelUtils.readFromParcel(in);
        text = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<MarkDownContentMessage> CREATOR = new Creator<MarkDownContentMessage>() {
        @Override
        public MarkDownContentMessage createFromParcel(Parcel in) {
            return new MarkDownContentMessage(in);
        }

        @Override
        public MarkDownContentMessage[] newArray(int size) {
            return new MarkDownContentMessage[size];
        }
    };

    /**
     * Malformed JSON is logged and leaves title and text null; a missing key yields "". The
     * default charset used here is UTF-8 on Android, matching encode.
     */
    public MarkDownContentMessage(byte[] data) {
        String jsonStr = new String(data);

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            title = jsonObject.optString("title");
            text = jsonObject.optString("text");

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();

        // A null title or text throws NullPointerException from getExpression, which this catch
        // does not handle.
        try {
            jsonObject.put("title", getExpression(getTitle()));
            jsonObject.put("text", getExpression(getText()));
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }


        // Fields put before a failing put are still encoded; UTF-8 is always available, so new
        // byte[0] is only a formal fallback.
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
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, text);
    }

    /**
     * 获取表情文字
     */
    private String getExpression(String id) {
        // For example 'hi [/u41]' becomes 'hi A'; text without a marker comes back unchanged, and
        // quoteReplacement keeps $ and backslashes literal.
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
     * 转表情
     */
    private String toExpressionChar(String str) {
        // Throws NumberFormatException for hex too long for an int and IllegalArgumentException
        // past 0x10FFFF; code points above 0xFFFF give two chars.
        int code = Integer.parseInt(str, 16);
        return String.valueOf(Character.toChars(code));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
