/*
 * Holds a work-notice action, a display name and its link, and can be passed as a Parcelable.
 * writeToParcel writes the name and then the link, and the Parcel constructor reads them in the
 * same order. An empty or null link is always written as "", so a rebuilt object never has a null
 * link, but the name can still come back as null.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class WorkNoticeMessageActionInfo implements Parcelable {

    private String name;
    private String androidLink;

    /**
     * This is the only public constructor, so each instance starts with both values given.
     */
    public WorkNoticeMessageActionInfo(String name, String androidLink) {
        this.name = name;
        this.androidLink = androidLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // TextUtils.isEmpty is true for null and for "". For example, a null link is written as ""
        // and so reads back as "" after unparceling.
        if (!TextUtils.isEmpty(androidLink)) {
            dest.writeString(androidLink);
        } else {
            dest.writeString("");
        }
    }

    protected WorkNoticeMessageActionInfo(Parcel in) {
        this.name = in.readString();
        this.androidLink = in.readString();
    }

    /**
     * Android finds this static CREATOR field to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<WorkNoticeMessageActionInfo> CREATOR = new Creator<WorkNoticeMessageActionInfo>() {
        @Override
        public WorkNoticeMessageActionInfo createFromParcel(Parcel source) {
            return new WorkNoticeMessageActionInfo(source);
        }

        @Override
        public WorkNoticeMessageActionInfo[] newArray(int size) {
            return new WorkNoticeMessageActionInfo[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The accessors are named getLink and setLink but work on androidLink.
     */
    public String getLink() {
        return androidLink;
    }

    public void setLink(String androidLink) {
        this.androidLink = androidLink;
    }
}
