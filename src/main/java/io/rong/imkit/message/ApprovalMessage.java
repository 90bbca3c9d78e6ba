/*
 * Holds an approval notice (title, user, content, url, apply type, time range, status and extra)
 * and moves it between UTF-8 JSON bytes and Android parcels. The byte constructor reads each key
 * only when it is present. The no-arg and String constructors leave most fields at their defaults.
 * getSearchableWord exposes the content for search, and parcel reads and writes share one field
 * order.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:ApprovalMsg", flag = MessageTag.ISCOUNTED)
public class ApprovalMessage extends MessageContent {
    private static final String TAG = "ApprovalMsg";
    private String title;
    private String userId;
    private String content;
    private String url;


    private int applyType;
    private long startTime;
    private long endTime;
    private int status;
    private String extra;

    public ApprovalMessage() {
    }

    /**
     * Field order must mirror writeToParcel: three strings, an int, two longs, a string, an int
     * and a string.
     */
    public ApprovalMessage(Parcel in) {
        title = in.readString();
        userId = in.readString();
        content = in.readString();
        applyType = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        url = in.readString();
        status = in.readInt();
        extra = in.readString();
    }

    @Override
    public byte[] encode() {
        // Fields are written as held. A null string field is dropped from the object, since put
        // with a null value removes the key.
        JSONObject obj = new JSONObject();
        try {
            obj.put("title", title);
            obj.put("userId", userId);
            obj.put("content", content);
            obj.put("applyType", applyType);
            obj.put("startTime", startTime);
            obj.put("endTime", endTime);
            obj.put("url", url);
            obj.put("status",  status);
            obj.put("extra", "");
            // The inherited user and mention data are attached only when present; otherwise their
            // keys are absent.
            if (getJSONUserInfo() != null)
                obj.putOpt("user", getJSONUserInfo());
            if (getJsonMentionInfo() != null)
                obj.putOpt("mentionedInfo", getJsonMentionInfo());
        } catch (JSONException e) {
            SLog.e("Teams-Message", TAG, "JSONException " + e.getMessage());
        }
        try {
            return obj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when UTF-8 encoding is unsupported, and the result is then null rather than
        // an empty array.
        return null;
    }

    public ApprovalMessage(byte[] data) {
        String jsonStr = null;
        try {
            // Decoded explicitly as UTF-8, matching encode.
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // Each has check leaves a missing key's field at its default: null for strings and 0
            // for applyType, status and the times. For {"title":"A"}, only title is set.
            if (jsonObj.has("title")) {
                title = jsonObj.optString("title");
            }
            if (jsonObj.has("userId")) {
                userId = jsonObj.optString("userId");
            }
            if (jsonObj.has("content")) {
                content = jsonObj.optString("content");
            }

            if (jsonObj.has("applyType")) {
                applyType = jsonObj.optInt("applyType");
            }
            if (jsonObj.has("startTime")) {
                startTime = jsonObj.optLong("startTime");
            }
            if (jsonObj.has("endTime")) {
                endTime = jsonObj.optLong("endTime");
            }
            if (jsonObj.has("url")) {
                url = jsonObj.optString("url");
            }
            if (jsonObj.has("status")) {
                status = jsonObj.optInt("status");
            }
            if (jsonObj.has("extra")) {
                extra = jsonObj.optString("extra");
            }
        } catch (JSONException e) {
            // A parse failure leaves every field at its default, since the object is built before
            // any field is read.
            SLog.e("Teams-Message", TAG, "JSONException " + e.getMessage());
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the read order of the Parcel constructor.
        dest.writeString(title);
        dest.writeString(userId);
        dest.writeString(content);
        dest.writeInt(applyType);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(url);
        dest.writeInt(status);
        dest.writeString(extra);
    }

    public static final Creator<ApprovalMessage> CREATOR = new Creator<ApprovalMessage>() {
        @Override
        public ApprovalMessage createFromParcel(Parcel source) {
            return new ApprovalMessage(source);
        }

        @Override
        public ApprovalMessage[] newArray(int size) {
            return new ApprovalMessage[size];
        }
    };

    /**
     * Only content is set; title, url and the numeric fields keep their defaults.
     */
    public ApprovalMessage(String content) {
        setContent(content);
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public int getApplyType() {
        return applyType;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String getExtra() {
        return extra;
    }

    /**
     * Only content is offered for search. A null content gives a one-element list holding null.
     */
    @Override
    public List<String> getSearchableWord() {
        List<String> wordList = new ArrayList<>();
        wordList.add(this.content);
        return wordList;
    }
}
