/*
 * Holds one content record: sender, source type, target, content id, url, text and send time. Gson
 * maps the snake_case keys onto camelCase fields. With the no-argument constructor, the strings
 * start empty and sourceType starts at zero. It is Parcelable, so it can be sent on its own or
 * nested inside LaterDealWithMessageInfo, and writeToParcel and the Parcel constructor share one
 * field order.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * sender_id (string, optional): 发送人id ,
 * source_type (int, optional): 会话类型 ,
 * target_id (string, optional): 目标id ,
 * content_id (string, optional): 内容id ,
 * url (string, optional): 跳转路径 ,
 * content (string, optional): 内容 ,
 * send_time: 消息发送时间
 */

public class LaterDealWithContentInfo implements Parcelable {

    @SerializedName("sender_id")
    private String senderId = "";
    @SerializedName("source_type")
    private int sourceType = 0;
    @SerializedName("target_id")
    private String targetId = "";
    @SerializedName("content_id")
    private String contentId = "";
    private String url = "";
    private String content = "";
    /**
     * Has no initializer, so it stays 0 until it is set or parsed from send_time.
     */
    @SerializedName("send_time")
    private long messageSentTime;

    public LaterDealWithContentInfo() {
    }

    /**
     * Mirrors writeToParcel field by field. The int and long reads sit between string reads, so
     * any change of order reads data as the wrong type.
     */
    protected LaterDealWithContentInfo(Parcel in) {
        senderId = in.readString();
        sourceType = in.readInt();
        targetId = in.readString();
        contentId = in.readString();
        url = in.readString();
        content = in.readString();
        messageSentTime = in.readLong();
    }

    /**
     * readParcelable in LaterDealWithMessageInfo locates this CREATOR to rebuild the nested
     * content object.
     */
    public static final Parcelable.Creator<LaterDealWithContentInfo> CREATOR = new Parcelable.Creator<LaterDealWithContentInfo>() {
        @Override
        public LaterDealWithContentInfo createFromParcel(Parcel source) {
            return new LaterDealWithContentInfo(source);
        }

        @Override
        public LaterDealWithContentInfo[] newArray(int size) {
            return new LaterDealWithContentInfo[size];
        }
    };

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSenderId() {
        return senderId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public long getMessageSentTime() {
        return messageSentTime;
    }

    public void setMessageSentTime(long messageSentTime) {
        this.messageSentTime = messageSentTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null string written here is read back as null, so the empty defaults are lost once a
     * setter has stored null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(senderId);
        dest.writeInt(sourceType);
        dest.writeString(targetId);
        dest.writeString(contentId);
        dest.writeString(url);
        dest.writeString(content);
        dest.writeLong(messageSentTime);
    }
}
