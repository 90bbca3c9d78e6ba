/*
 * A member record that can cross Android component boundaries as a Parcel, flattening its five
 * strings in a fixed order and rebuilding them in that same order.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectMembersInfo implements Parcelable {
    private String mdmCode;
    private String name;
    private String avatar;
    private String sex;
    private String domainAccount;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract: the Parcel constructor reads the fields back in exactly
        // this order, so a new field must take the same position in both, or later values shift
        // into the wrong fields. Null strings come back as null.
        dest.writeString(this.mdmCode);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.sex);
        dest.writeString(this.domainAccount);
    }

    /**
     * Creates an empty instance to be filled through setters, apart from the Parcel path.
     */
    public SelectMembersInfo() {
    }

    protected SelectMembersInfo(Parcel in) {
        this.mdmCode = in.readString();
        this.name = in.readString();
        this.avatar = in.readString();
        this.sex = in.readString();
        this.domainAccount = in.readString();
    }

    public String getMdmCode() {
        return mdmCode;
    }

    public void setMdmCode(String mdmCode) {
        this.mdmCode = mdmCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getDomainAccount() {
        return domainAccount;
    }

    public void setDomainAccount(String domainAccount) {
        this.domainAccount = domainAccount;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel; newArray only
     * allocates, leaving every slot null.
     */
    public static final Creator<SelectMembersInfo> CREATOR = new Creator<SelectMembersInfo>() {
        @Override
        public SelectMembersInfo createFromParcel(Parcel source) {
            return new SelectMembersInfo(source);
        }

        @Override
        public SelectMembersInfo[] newArray(int size) {
            return new SelectMembersInfo[size];
        }
    };

}
