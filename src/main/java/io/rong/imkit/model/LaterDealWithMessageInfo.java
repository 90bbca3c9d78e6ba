/*
 * Wraps metadata around a nested LaterDealWithContentInfo and adds a portrait url, an int
 * portraitUrlRes and a name. Every setter also calls change(), so isChange reports whether any
 * field was set since creation, resetChange or setChange(false). Gson fills fields by reflection
 * without calling the setters, and isChange is not parcelled, so neither parsing nor unparcelling
 * raises the flag. writeToParcel and the Parcel constructor share one order for eleven fields,
 * including the nested object.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * uid
 * create_dt 创建时间
 * update_dt 更新时间
 * scope
 * type
 * search_content 搜索内容
 * later_deal_with_content
 */

public class LaterDealWithMessageInfo implements Parcelable {

    private String uid;
    @SerializedName("create_dt")
    private long createDate;
    @SerializedName("update_dt")
    private long updateDate;
    private String scope;
    private String type;
    @SerializedName("search_content")
    private String searchContent;
    @SerializedName("later_deal_with_content")
    private LaterDealWithContentInfo laterDealWithContentInfo;
    @SerializedName("content_id")
    private String contentId;
    /**
     * Has no SerializedName, so Gson matches these three display fields by their own names.
     */
    private String portraitUrl;
    /**
     * Int counterpart of portraitUrl, parcelled with writeInt; it is 0 until set.
     */
    private int portraitUrlRes;
    private String name;


    public void setUid(String uid) {
        this.uid = uid;
        change();
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
        change();
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
        change();
    }

    public void setScope(String scope) {
        this.scope = scope;
        change();
    }

    public void setType(String type) {
        this.type = type;
        change();
    }

    public void setSearchContent(String searchContent) {
        this.searchContent = searchContent;
        change();
    }

    /**
     * Stores the reference, not a copy, so later edits made on the content object itself do not
     * call change() here.
     */
    public void setLaterDealWithContentInfo(LaterDealWithContentInfo laterDealWithContentInfo) {
        this.laterDealWithContentInfo = laterDealWithContentInfo;
        change();
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
        change();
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

    public LaterDealWithContentInfo getLaterDealWithContentInfo() {
        return laterDealWithContentInfo;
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

    public String getContentId() {
        return contentId;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
        change();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        change();
    }

    public int getPortraitUrlRes() {
        return portraitUrlRes;
    }

    public void setPortraitUrlRes(int portraitUrlRes) {
        this.portraitUrlRes = portraitUrlRes;
        change();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeLong(createDate);
        dest.writeLong(updateDate);
        dest.writeString(scope);
        dest.writeString(type);
        dest.writeString(searchContent);
        // A null content object is written as a null marker and is read back as null by
        // readParcelable.
        dest.writeParcelable(laterDealWithContentInfo, 0);
        dest.writeString(contentId);
        dest.writeString(portraitUrl);
        dest.writeInt(portraitUrlRes);
        dest.writeString(name);
    }

    public LaterDealWithMessageInfo() {
    }

    protected LaterDealWithMessageInfo(Parcel in) {
        uid = in.readString();
        createDate = in.readLong();
        updateDate = in.readLong();
        scope = in.readString();
        type = in.readString();
        searchContent = in.readString();
        // The class loader of LaterDealWithContentInfo lets readParcelable find that class's
        // CREATOR; this read must stay at the same position as the write.
        laterDealWithContentInfo = in.readParcelable(LaterDealWithContentInfo.class.getClassLoader());
        contentId = in.readString();
        portraitUrl = in.readString();
        portraitUrlRes = in.readInt();
        name = in.readString();
    }

    public static final Creator<LaterDealWithMessageInfo> CREATOR = new Creator<LaterDealWithMessageInfo>() {
        @Override
        public LaterDealWithMessageInfo createFromParcel(Parcel source) {
            return new LaterDealWithMessageInfo(source);
        }

        @Override
        public LaterDealWithMessageInfo[] newArray(int size) {
            return new LaterDealWithMessageInfo[size];
        }
    };

    // 每个 setter 都会标记为已修改
    private boolean isChange;

    /**
     * True once any setter has run since creation or the last reset; reading the flag does not
     * clear it.
     */
    public boolean isChange() {
        return isChange;
    }

    /**
     * Public, so a caller can mark the object changed without setting any field.
     */
    public void change(){
        isChange = true;
    }

    public void resetChange(){
        this.isChange = false;
    }

    /**
     * Sets the flag directly; setChange(false) has the same effect as resetChange.
     */
    public void setChange(boolean change) {
        isChange = change;
    }
}
