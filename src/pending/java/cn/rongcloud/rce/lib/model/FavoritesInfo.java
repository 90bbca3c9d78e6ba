/*
 * Holds one favorites record that is filled from JSON through Gson's SerializedName keys and can
 * be passed between Android components as a Parcelable. The constructor that takes a Parcel reads
 * fields in the same order writeToParcel writes them, so the two methods must always change
 * together. The nested FavoritesContentInfo is written and read as its own Parcelable. Of the
 * fields, uid, scope and type have no annotation, so Gson uses their field names as keys.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FavoritesInfo implements Parcelable {
    private String uid;
    /**
     * The JSON keys create_dt and update_dt fill createDate and updateDate as longs, so both stay
     * 0 when the key is absent.
     */
    @SerializedName("create_dt")
    private long createDate;
    @SerializedName("update_dt")
    private long updateDate;
    private String scope;
    private String type;
    @SerializedName("search_content")
    private String searchContent;
    @SerializedName("fav_content")
    private FavoritesContentInfo favoritesContentInfo;
    @SerializedName("content_id")
    private String contentId;
    @SerializedName("emotion_id")
    private long emotionId;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSearchContent(String searchContent) {
        this.searchContent = searchContent;
    }

    public void setFavoritesContentInfo(FavoritesContentInfo favoritesContentInfo) {
        this.favoritesContentInfo = favoritesContentInfo;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getUid() {
        return uid;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public String getScope() {
        return scope;
    }

    public String getType() {
        return type;
    }

    public String getSearchContent() {
        return searchContent;
    }

    public FavoritesContentInfo getFavoritesContentInfo() {
        return favoritesContentInfo;
    }

    public String getContentId() {
        return contentId;
    }

    public long getEmotionId() {
        return emotionId;
    }

    public void setEmotionId(long emotionId) {
        this.emotionId = emotionId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is uid, createDate, updateDate, scope, type, searchContent,
        // favoritesContentInfo, contentId, emotionId, and the Parcel constructor reads back in
        // exactly this order; inserting a field in one place only would shift every later read.
        dest.writeString(this.uid);
        dest.writeLong(this.createDate);
        dest.writeLong(this.updateDate);
        dest.writeString(this.scope);
        dest.writeString(this.type);
        dest.writeString(this.searchContent);
        // writeParcelable also accepts null and marks it, so a record without content comes back
        // with a null favoritesContentInfo.
        dest.writeParcelable(this.favoritesContentInfo, 0);
        dest.writeString(this.contentId);
        dest.writeLong(this.emotionId);
    }

    /**
     * Declaring the Parcel constructor removes Java's implicit no-arg constructor, so this one is
     * written out for code that builds an empty record.
     */
    public FavoritesInfo() {
    }

    protected FavoritesInfo(Parcel in) {
        this.uid = in.readString();
        this.createDate = in.readLong();
        this.updateDate = in.readLong();
        this.scope = in.readString();
        this.type = in.readString();
        this.searchContent = in.readString();
        // The class loader of FavoritesContentInfo is passed so that readParcelable can find and
        // instantiate that type when unparceling.
        this.favoritesContentInfo = in.readParcelable(FavoritesContentInfo.class.getClassLoader());
        this.contentId = in.readString();
        this.emotionId = in.readLong();
    }

    /**
     * Android finds this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<FavoritesInfo> CREATOR = new Creator<FavoritesInfo>() {
        @Override
        public FavoritesInfo createFromParcel(Parcel source) {
            return new FavoritesInfo(source);
        }

        @Override
        public FavoritesInfo[] newArray(int size) {
            return new FavoritesInfo[size];
        }
    };
}
