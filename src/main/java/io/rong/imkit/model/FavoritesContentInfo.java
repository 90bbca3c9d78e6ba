/*
 * Carries a favorite's source details (sender, source type, target, content id, URL and text),
 * loadable from snake_case JSON and passable between Android components as a Parcelable. The
 * parcel constructor reads fields in exactly the order writeToParcel writes them, and CREATOR
 * hands Android that constructor.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FavoritesContentInfo implements Parcelable {
    /**
     * String fields start as empty strings and sourceType as 0, so a default-constructed object
     * has no null strings until a setter stores one.
     */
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

    public FavoritesContentInfo() {
    }

    /**
     * Reading order must match writeToParcel; adding a field means adding it at the same position
     * in both.
     */
    protected FavoritesContentInfo(Parcel in) {
        senderId = in.readString();
        sourceType = in.readInt();
        targetId = in.readString();
        contentId = in.readString();
        url = in.readString();
        content = in.readString();
    }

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

    /**
     * Null strings are allowed; Parcel writes a null marker and readString gives null back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(senderId);
        dest.writeInt(sourceType);
        dest.writeString(targetId);
        dest.writeString(contentId);
        dest.writeString(url);
        dest.writeString(content);
    }

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FavoritesContentInfo> CREATOR = new Creator<FavoritesContentInfo>() {
        @Override
        public FavoritesContentInfo createFromParcel(Parcel in) {
            return new FavoritesContentInfo(in);
        }

        @Override
        public FavoritesContentInfo[] newArray(int size) {
            return new FavoritesContentInfo[size];
        }
    };
}
