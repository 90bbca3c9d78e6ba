/*
 * Holds a favorite record whose content is an image emotion object, alongside sender, source type,
 * target, content id and URL from snake_case JSON. The Parcelable path carries only the five
 * simple fields. Content is not written, so an object rebuilt from a parcel has content null and
 * the other fields as written.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.feature.emoticon.AndroidCollectionImgEmotionController;

public class FavoritesEmotionContentInfo implements Parcelable {
    @SerializedName("sender_id")
    private String senderId = "";
    @SerializedName("source_type")
    private int sourceType = 0;
    @SerializedName("target_id")
    private String targetId = "";
    @SerializedName("content_id")
    private String contentId = "";
    private String url = "";
    private AndroidCollectionImgEmotionController.ImgEmotionInfo content;

    public FavoritesEmotionContentInfo() {
    }

    /**
     * Must read the same five values in the same order that writeToParcel writes them.
     */
    protected FavoritesEmotionContentInfo(Parcel in) {
        senderId = in.readString();
        sourceType = in.readInt();
        targetId = in.readString();
        contentId = in.readString();
        url = in.readString();
    }

    /**
     * Content is not included here, which the parcel constructor matches by not reading it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(senderId);
        dest.writeInt(sourceType);
        dest.writeString(targetId);
        dest.writeString(contentId);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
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

    /**
     * Android uses this to rebuild instances; newArray serves typed Parcelable arrays.
     */
    public static final Creator<FavoritesEmotionContentInfo> CREATOR = new Creator<FavoritesEmotionContentInfo>() {
        @Override
        public FavoritesEmotionContentInfo createFromParcel(Parcel in) {
            return new FavoritesEmotionContentInfo(in);
        }

        @Override
        public FavoritesEmotionContentInfo[] newArray(int size) {
            return new FavoritesEmotionContentInfo[size];
        }
    };

    public AndroidCollectionImgEmotionController.ImgEmotionInfo getContent() {
        return content;
    }

    /**
     * Stores the reference as given; it is kept only in memory, not in the parcel.
     */
    public void setContent(AndroidCollectionImgEmotionController.ImgEmotionInfo content) {
        this.content = content;
    }
}
