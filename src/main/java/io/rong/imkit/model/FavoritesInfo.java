/*
 * Represents one favorite record: id, create and update times, scope, type, search text, a nested
 * FavoritesContentInfo, a content id and an emotion id, mapped from snake_case JSON. It also
 * travels between Android components as a Parcelable. It writes nine values in a fixed order that
 * the parcel constructor reads back in the same order. The nested content is parcelled through its
 * own CREATOR.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 收藏信息
 */
public class FavoritesInfo implements Parcelable {
    /**
     * 位置，资源编号
     */
    private String uid;
    /**
     * 创建日期
     */
    @SerializedName("create_dt")
    private long createDate;
    /**
     * 更新日期
     */
    @SerializedName("update_dt")
    private long updateDate;
    /**
     * 范围：公司id
     */
    private String scope;
    /**
     * 类型，如contact：联系人，message：消息，folder：文件目录，file：文件
     */
    private String type;
    /**
     * 搜索内容
     */
    @SerializedName("search_content")
    private String searchContent;
    /**
     * 收藏信息（JSON）
     */
    @SerializedName("fav_content")
    private FavoritesContentInfo favoritesContentInfo;
    /**
     * 内容ID
     */
    @SerializedName("content_id")
    private String contentId;
    /**
     * 表情ID
     */
    @SerializedName("emotion_id")
    private long emotionId;


    /**
     * Setters and getters store and return values unchanged; nothing here validates the type or
     * scope strings.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Dates are longs from "create_dt" and "update_dt"; the class does not interpret their unit.
     */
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

    /**
     * Defaults to 0 when the JSON has no "emotion_id".
     */
    public void setEmotionId(long emotionId) {
        this.emotionId = emotionId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeLong(this.createDate);
        dest.writeLong(this.updateDate);
        dest.writeString(this.scope);
        dest.writeString(this.type);
        dest.writeString(this.searchContent);
        // Nested content is written with flag 0; a null favoritesContentInfo is written as a null
        // marker and read back as null.
        dest.writeParcelable(this.favoritesContentInfo, 0);
        dest.writeString(this.contentId);
        dest.writeLong(this.emotionId);
    }

    /**
     * Every field starts at its Java default: null strings and zero numbers.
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
        // The class loader of FavoritesContentInfo is passed so the nested object's CREATOR can be
        // found when unparcelling.
        this.favoritesContentInfo = in.readParcelable(FavoritesContentInfo.class.getClassLoader());
        this.contentId = in.readString();
        this.emotionId = in.readLong();
    }

    /**
     * Required by Android to rebuild FavoritesInfo objects and arrays from a parcel.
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

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
