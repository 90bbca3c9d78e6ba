/*
 * Holds the same favorite-item record as FavoritesContentInfo, except that content is an
 * ImgEmotionInfo object rather than a string. Gson fills the annotated fields from snake_case JSON
 * keys. As a Parcelable it writes and reads only the five plain fields, in one fixed order.
 * Content is outside the parcel, so an instance rebuilt through CREATOR has content null until
 * setContent is called.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.emoticon.AndroidCollectionImgEmotionController;

public class FavoritesEmotionContentInfo  implements Parcelable {
    @SerializedName("sender_id")
    private String senderId = "";

    @SerializedName("source_type")
    private int  sourceType = 0;

    @SerializedName("target_id")
    private String targetId = "";

    @SerializedName("content_id")
    private String contentId = "";

    private String url = "";

    /**
     * Starts as null, unlike the string fields, which start empty; it is neither written to nor
     * read from a Parcel.
     */
    private AndroidCollectionImgEmotionController.ImgEmotionInfo content;

    public FavoritesEmotionContentInfo() {
    }

    /**
     * Reads sender id, source type, target id, content id and url in the order writeToParcel
     * writes them; a new parcelled field must be added to both at the same position.
     */
    protected FavoritesEmotionContentInfo(Parcel in) {
        senderId = in.readString();
        sourceType = in.readInt();
        targetId = in.readString();
        contentId = in.readString();
        url = in.readString();
    }

    /**
     * Android uses this static field to rebuild instances and arrays from a Parcel.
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

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(senderId);
        parcel.writeInt(sourceType);
        parcel.writeString(targetId);
        parcel.writeString(contentId);
        parcel.writeString(url);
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

    public AndroidCollectionImgEmotionController.ImgEmotionInfo getContent() {
        return content;
    }

    public void setContent(AndroidCollectionImgEmotionController.ImgEmotionInfo content) {
        this.content = content;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
