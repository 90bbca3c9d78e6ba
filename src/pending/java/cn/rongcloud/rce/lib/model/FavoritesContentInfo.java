/*
 * Holds one favorite item's sender, source type, target, content id, url and text content. Gson
 * fills it from JSON by field name, and Android components pass it between each other as a
 * Parcelable. writeToParcel writes the six fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order. The two sequences must stay in
 * step, or values land in the wrong fields.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FavoritesContentInfo implements Parcelable {
    /**
     * Gson maps the JSON key sender_id to this field; the other annotated fields map snake_case
     * keys the same way, while url and content use their own names.
     */
    @SerializedName("sender_id")
    private String senderId = "";

    @SerializedName("source_type")
    private int  sourceType = 0;

    @SerializedName("target_id")
    private String targetId = "";

    @SerializedName("content_id")
    private String contentId = "";

    private String url = "";

    private String content = "";

    public FavoritesContentInfo() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the empty-string defaults
     * are overwritten, so a null written earlier comes back as null.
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

    public String getContent(){
        return content;
    }

    /**
     * Android uses this static field to rebuild instances from a Parcel and to allocate arrays of
     * them.
     */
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

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(senderId);
        parcel.writeInt(sourceType);
        parcel.writeString(targetId);
        parcel.writeString(contentId);
        parcel.writeString(url);
        parcel.writeString(content);
    }
}
