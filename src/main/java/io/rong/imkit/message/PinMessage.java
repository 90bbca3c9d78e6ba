/*
 * Represents a pin with a creator id, a pin id, text content and a timestamp. encode writes these
 * as UTF-8 JSON, and the byte-array constructor reads that JSON back. The Parcel pair keeps the
 * fields in one fixed order: creator, pin, content, timestamp. A separate constructor takes only
 * the content, leaving both ids null and the timestamp 0. The content is also the single entry
 * offered for search.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:Pin", flag = MessageTag.NONE)
public class PinMessage extends MessageContent {

    private static final String TAG = "PinMessage";

    private String pinUid;

    private String creatorUid;

    private long timestamp;

    private String content;

    @Override
    public byte[] encode() {
        // The string fields are written only when TextUtils.isEmpty is false, so null and "" both
        // drop the key. The timestamp is always written. Example: pinUid "p1", content "" and
        // timestamp 0 encode to an object with only pinUid and timestamp.
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(creatorUid)) {
                jsonObject.put("creatorUid", creatorUid);
            }
            if (!TextUtils.isEmpty(pinUid)) {
                jsonObject.put("pinUid", pinUid);
            }
            if (!TextUtils.isEmpty(content)) {
                jsonObject.put("content", content);
            }
            jsonObject.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // UTF-8 matches the decoding in the byte-array constructor, so encode output
            // round-trips through it.
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String getEmotion(String str) {
        Pattern emoji = Pattern.compile("\\[/u([0-9A-Fa-f]+)\\]");
        Matcher matcher = emoji.matcher(str);

        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, String.valueOf(Character.toChars(Integer.parseInt(matcher.group(1), 16))));
        }
        matcher.appendTail(sb);
        SLog.d("Teams-Message", TAG, "getEmotion--" + sb.toString());

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PinMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // Each key is read only when present; an encoded object that skipped an empty field
            // therefore decodes with that field left null.
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("creatorUid")) {
                this.setCreatorUid(jsonObject.optString("creatorUid"));
            }
            if (jsonObject.has("pinUid")) {
                this.setPinUid(jsonObject.optString("pinUid"));
            }
            if (jsonObject.has("content")) {
                this.setContent(jsonObject.optString("content"));
            }
            if (jsonObject.has("timestamp")) {
                this.setTimestamp(jsonObject.optLong("timestamp"));
            }
        } catch (JSONException e) {
            // Errors are logged rather than thrown, leaving the fields after the failure unset.
            SLog.e("Teams-Message", TAG, "JSONException " + e.getMessage());
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order creator, pin, content, timestamp must match the reads in the Parcel constructor.
        ParcelUtils.writeToParcel(dest, this.getCreatorUid());
        ParcelUtils.writeToParcel(dest, this.getPinUid());
        ParcelUtils.writeToParcel(dest, this.getContent());
        // The timestamp goes through ParcelUtils as a boxed Long and is read back with the
        // matching ParcelUtils.readLongFromParcel.
        ParcelUtils.writeToParcel(dest, Long.valueOf(this.getTimestamp()));
    }

    public static final Creator<PinMessage> CREATOR = new Creator<PinMessage>() {
        @Override
        public PinMessage createFromParcel(Parcel source) {
            return new PinMessage(source);
        }

        @Override
        public PinMessage[] newArray(int size) {
            return new PinMessage[size];
        }
    };

    /**
     * Restores fields in the same order writeToParcel wrote them.
     */
    public PinMessage(Parcel in) {
        this.setCreatorUid(in.readString());
        this.setPinUid(in.readString());
        this.setContent(in.readString());
        this.setTimestamp(ParcelUtils.readLongFromParcel(in));
    }

    /**
     * Only content is set here; ids stay null and timestamp 0 until the setters are called, and
     * encode then omits the null ids.
     */
    public PinMessage(String content) {
        this.setContent(content);
    }

    public String getContent() {
        return content;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    public void setCreatorUid(String creatorUid) {
        this.creatorUid = creatorUid;
    }

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public List<String> getSearchableWord() {
        List<String> words = new ArrayList<>();
        words.add(content);
        return words;
    }
}
