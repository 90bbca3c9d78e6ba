/*
 * Builds, serializes and restores a reference message that quotes one entry of a report, which
 * reportId, subItemId, t5tId and displayIndex identify, along with the quoted text, a title and a
 * type. encode turns the fields into bytes, and the byte-array constructor reads them back, both
 * using the same JSON keys. writeToParcel and the Parcel constructor move the message between
 * Android components in one fixed field order. obtain fills every field in one call, while the
 * protected no-argument constructor and the String constructor leave the rest at null or zero.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.text.TextUtils;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引用(Reference)消息
 */
@MessageTag(value = "SK:RefContent", flag = 3)
public class T5tReferenceTextMessage extends MessageContent {

    private static final String TAG = "T5tReferenceTextMessage";
    private String text; //消息内容
    private String title; //title
    private String type; //类型
    private String reportId;//日报id
    private String subItemId;//子分组id
    private int t5tId;//当前要回复的消息 ID
    private int displayIndex;//当前要回复的消息在日报的展示序号

    /**
     * Each string field is written only when it is non-empty, so a null or empty title leaves no
     * "title" key and decodes back as null rather than an empty string. The two ints are always
     * written, so a displayIndex of 0 comes back as 0 after a round trip.
     */
    @Override
    public byte[] encode() {

        JSONObject jsonObj = new JSONObject();

        try {

            if (!TextUtils.isEmpty(getText()))
                jsonObj.put("text", getText());
            if (!TextUtils.isEmpty(getTitle()))
                jsonObj.put("title", getTitle());
            if (!TextUtils.isEmpty(getType()))
                jsonObj.put("type", getType());
            if (!TextUtils.isEmpty(getReportId()))
                jsonObj.put("reportId", getReportId());
            if (!TextUtils.isEmpty(getSubItemId()))
                jsonObj.put("subItemId", getSubItemId());
            jsonObj.put("displayIndex", getDisplayIndex());
            jsonObj.put("t5tId", getT5tId());

        } catch (JSONException e) {
            // A failed put is only logged, and the keys added before it are still encoded below.
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }
        // Reached only if UTF-8 encoding fails, in which case callers get null instead of bytes.
        return null;
    }

    /**
     * Leaves every field null or zero, and obtain then fills them through the setters.
     */
    protected T5tReferenceTextMessage() {
    }

    /**
     * @param text          消息内容
     * @param title         消息 title
     * @param type          消息的类型
     * @param reportId      日报 ID
     * @param displayIndex  消息展示的序号
     * @param t5tId         当前 日报/帖子 ID
     *
     * @return T5tReferenceTextMessage 日报&帖子 引用消息
     */
    public static T5tReferenceTextMessage obtain(String text, String title, String type, String reportId, String subItemId, int displayIndex, int t5tId) {

        T5tReferenceTextMessage message = new T5tReferenceTextMessage();
        message.setText(text);
        message.setType(type);
        message.setTitle(title);
        message.setReportId(reportId);
        message.setSubItemId(subItemId);
        message.setDisplayIndex(displayIndex);
        message.setT5tId(t5tId);
        return message;
    }

    /**
     * Rebuilds the message from the JSON that encode produced. A null array or a failed UTF-8
     * decode returns early with all fields unset, and any key that is absent leaves its field at
     * null or zero, which matches what encode omits.
     */
    public T5tReferenceTextMessage(byte[] data) {

        if (data == null) {
            RLog.e(TAG, "data is null ");
            return;
        }

        String jsonStr = null;

        try {
            // This check only logs: a payload of 40960 bytes (40 * 1024) or more is still decoded
            // in full.
            if (data.length >= (1024 * 40)) {
                RLog.e(
                        TAG, "T5tReferenceTextMessage length is larger than 40KB, length :" + data.length
                );
            }
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }

        if (jsonStr == null) {
            RLog.e(TAG, "jsonStr is null ");
            return;
        }

        // Malformed JSON is logged and leaves every field unset, while a valid object sets each
        // field only when its key is present.
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            if (jsonObj.has("text"))
                setText(jsonObj.optString("text"));

            if (jsonObj.has("title"))
                setTitle(jsonObj.optString("title"));

            if (jsonObj.has("type"))
                setType(jsonObj.optString("type"));

            if (jsonObj.has("reportId"))
                setReportId(jsonObj.optString("reportId"));

            if (jsonObj.has("subItemId"))
                setSubItemId(jsonObj.optString("subItemId"));

            // optInt turns a numeric string such as "7" into 7 and falls back to 0 when the value
            // cannot be read as a number.
            if (jsonObj.has("displayIndex"))
                setDisplayIndex(jsonObj.optInt("displayIndex"));

            if (jsonObj.has("t5tId"))
                setT5tId(jsonObj.optInt("t5tId"));

        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * 描述：消息内容。
     *
     * @return 消息内容。
     */
    public String getText() {
        return text;
    }

    /**
     * 设置消息内容。
     *
     * @param content 文字消息内容。
     */
    public void setText(String content) {
        text = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getSubItemId() {
        return subItemId;
    }

    public void setSubItemId(String subItemId) {
        this.subItemId = subItemId;
    }

    public int getT5tId() {
        return t5tId;
    }

    public void setT5tId(int t5tId) {
        this.t5tId = t5tId;
    }

    public int getDisplayIndex() {
        return displayIndex;
    }

    public void setDisplayIndex(int displayIndex) {
        this.displayIndex = displayIndex;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns a one-element list that holds only text, so the title, the ids and the indices play
     * no part in search.
     */
    @Override public List<String> getSearchableWord() {
        List<String> list = new ArrayList<>();
        list.add(text);
        return list;
    }

    // 以下为实现 Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match the Parcel constructor read for read, because a Parcel carries no
     * keys, and subItemId comes last on both sides, after the two ints.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, text);
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, type);
        ParcelUtils.writeToParcel(dest, reportId);
        ParcelUtils.writeToParcel(dest, displayIndex);
        ParcelUtils.writeToParcel(dest, t5tId);
        ParcelUtils.writeToParcel(dest, subItemId);
    }

    public T5tReferenceTextMessage(Parcel in) {
        setText(ParcelUtils.readFromParcel(in));
        setTitle(ParcelUtils.readFromParcel(in));
        setType(ParcelUtils.readFromParcel(in));
        setReportId(ParcelUtils.readFromParcel(in));
        setDisplayIndex(ParcelUtils.readIntFromParcel(in));
        setT5tId(ParcelUtils.readIntFromParcel(in));
        setSubItemId(ParcelUtils.readFromParcel(in));

    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Creator<T5tReferenceTextMessage> CREATOR = new Creator<T5tReferenceTextMessage>() {

        @Override
        public T5tReferenceTextMessage createFromParcel(Parcel source) {
            return new T5tReferenceTextMessage(source);
        }

        @Override
        public T5tReferenceTextMessage[] newArray(int size) {
            return new T5tReferenceTextMessage[size];
        }
    };

    /**
     * Sets only text, and the title, type, ids and indices stay null or zero.
     */
    public T5tReferenceTextMessage(String content) {

        setText(content);
    }

    /**
     * Shows text and the inherited extra and leaves out every other field.
     */
    @Override
    public String toString() {
        return "T5tReferenceTextMessage{"
                + "content='"
                + text
                + '\''
                + ", extra='"
                + getExtra()
                + '\''
                + '}';
    }

}
