/*
 * Carries one picked person or group between Android components by flattening it into a Parcel.
 * writeToParcel writes two ints and then six strings in a fixed order. The Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two lists must always change
 * together.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry picked for a web page that asked for people: a whole group (conversationType 3, its id, name and
 * member count) or one member (mdmCode, name, portrait, sex, domain account).
 */
public class SelectPeopleOrGroup implements Parcelable {

    /**
     * Plain ints go straight into the parcel; fields never set travel as 0, and unset strings
     * travel as null.
     */
    private int conversationType;
    private int count;
    private String targetId;
    private String name;
    private String mdmCode;
    private String avatar;
    private String sex;
    private String domainAccount;

    public SelectPeopleOrGroup() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Swapping two reads would put one field's
     * value into another, and moving a string before an int would misread the stream.
     */
    protected SelectPeopleOrGroup(Parcel in) {
        conversationType = in.readInt();
        count = in.readInt();
        targetId = in.readString();
        name = in.readString();
        mdmCode = in.readString();
        avatar = in.readString();
        sex = in.readString();
        domainAccount = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild objects from a parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<SelectPeopleOrGroup> CREATOR = new Creator<SelectPeopleOrGroup>() {
        @Override
        public SelectPeopleOrGroup createFromParcel(Parcel in) {
            return new SelectPeopleOrGroup(in);
        }

        @Override
        public SelectPeopleOrGroup[] newArray(int size) {
            return new SelectPeopleOrGroup[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(conversationType);
        dest.writeInt(count);
        dest.writeString(targetId);
        dest.writeString(name);
        dest.writeString(mdmCode);
        dest.writeString(avatar);
        dest.writeString(sex);
        dest.writeString(domainAccount);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMdmCode(String mdmCode) {
        this.mdmCode = mdmCode;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setDomainAccount(String domainAccount) {
        this.domainAccount = domainAccount;
    }
}
