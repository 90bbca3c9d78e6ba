/*
 * Holds the customer details carried by a work notice message and moves them between two other
 * forms: an Android Parcel for passing between components, and a JSONObject through toJson and
 * fromJson. The Parcel write and read paths handle the same seven strings in the same order, so
 * the two must be changed together or values will shift into the wrong fields. The JSON paths use
 * the same seven keys, so a non-null value survives toJson followed by fromJson unchanged.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工作通知消息 CustomerInfo
 */
public class WorkNoticeMessageCustomerInfo implements Parcelable {

    /**
     * The framework uses this creator to rebuild instances; createFromParcel hands the Parcel to
     * the protected constructor.
     */
    public static final Parcelable.Creator<WorkNoticeMessageCustomerInfo> CREATOR = new Parcelable.Creator<WorkNoticeMessageCustomerInfo>() {
        @Override
        public WorkNoticeMessageCustomerInfo createFromParcel(Parcel source) {
            return new WorkNoticeMessageCustomerInfo(source);
        }

        @Override
        public WorkNoticeMessageCustomerInfo[] newArray(int size) {
            return new WorkNoticeMessageCustomerInfo[size];
        }
    };

    private String mdmCode;
    private String nickName;
    private String category;
    private String description;
    private String avatar;
    private String sex;
    private String userName;

    public String getMdmCode() {
        return mdmCode;
    }

    public void setMdmCode(String mdmCode) {
        this.mdmCode = mdmCode;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Used by fromJson; every field starts as null until a setter runs.
     */
    public WorkNoticeMessageCustomerInfo() {
    }

    public WorkNoticeMessageCustomerInfo(String mdmCode, String nickName, String category, String description, String avatar, String sex, String userName) {
        this.mdmCode = mdmCode;
        this.nickName = nickName;
        this.category = category;
        this.description = description;
        this.avatar = avatar;
        this.sex = sex;
        this.userName = userName;
    }

    /**
     * Reads strings strictly in the order writeToParcel writes them: mdmCode, nickName, category,
     * description, avatar, sex, userName. A new field must be inserted at the same position in
     * both places.
     */
    protected WorkNoticeMessageCustomerInfo(Parcel in) {
        this.mdmCode = in.readString();
        this.nickName = in.readString();
        this.category = in.readString();
        this.description = in.readString();
        this.avatar = in.readString();
        this.sex = in.readString();
        this.userName = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because the object holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mdmCode);
        dest.writeString(this.nickName);
        dest.writeString(this.category);
        dest.writeString(this.description);
        dest.writeString(this.avatar);
        dest.writeString(this.sex);
        dest.writeString(this.userName);
    }

    /**
     * With Android's JSONObject, put with a null value removes the key, so a null field is absent
     * from the result. For example, a null avatar produces an object without an "avatar" key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("mdmCode", mdmCode);
        object.put("nickName", nickName);
        object.put("category", category);
        object.put("description", description);
        object.put("avatar", avatar);
        object.put("sex", sex);
        object.put("userName", userName);
        return object;
    }

    /**
     * optString yields an empty string for a missing key, so no field is null after this call. A
     * null avatar passed through toJson therefore comes back as "".
     */
    public static WorkNoticeMessageCustomerInfo fromJson(JSONObject jsonObject) throws JSONException {
        WorkNoticeMessageCustomerInfo info = new WorkNoticeMessageCustomerInfo();
        info.setMdmCode(jsonObject.optString("mdmCode"));
        info.setNickName(jsonObject.optString("nickName"));
        info.setCategory(jsonObject.optString("category"));
        info.setDescription(jsonObject.optString("description"));
        info.setAvatar(jsonObject.optString("avatar"));
        info.setSex(jsonObject.optString("sex"));
        info.setUserName(jsonObject.optString("userName"));
        return info;
    }
}
