/*
 * Holds one pin attachment and passes between Android components as a Parcelable; its accessor
 * names differ from the snake_case fields they read. writeToParcel and the Parcel constructor
 * handle all eight fields in the same order, so the two must change together.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 待办附件信息
 */
public class PinAttachmentInfo implements Parcelable {
    private String pin_uid;
    private String uid;
    private String name;
    private String savedName;
    private String mime_type;
    private long size;
    private String url;
    private long create_dt;

    public PinAttachmentInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSavedName() {
        return savedName;
    }

    public void setSavedName(String savedName) {
        this.savedName = savedName;
    }

    public String getMimeType() {
        return mime_type;
    }

    public void setMimeType(String mime_type) {
        this.mime_type = mime_type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Reads the url field; the setter below stores its attachPath argument into that same field.
     */
    public String getAttachUrl() {
        return url;
    }

    public void setAttachUrl(String attachPath) {
        this.url = attachPath;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getCreateTime() {
        return create_dt;
    }

    public void setCreateTime(long createTime) {
        this.create_dt = createTime;
    }

    public String getPinUid() {
        return pin_uid;
    }

    public void setPinUid(String pinId) {
        this.pin_uid = pinId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: pin_uid, uid, name, savedName, mime_type, size, url,
        // create_dt, read back in the same order by the Parcel constructor.
        dest.writeString(pin_uid);
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(savedName);
        dest.writeString(mime_type);
        dest.writeLong(size);
        dest.writeString(url);
        dest.writeLong(create_dt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; createFromParcel calls the protected Parcel constructor defined
     * below.
     */
    public static final Creator<PinAttachmentInfo> CREATOR = new Creator<PinAttachmentInfo>() {
        @Override
        public PinAttachmentInfo createFromParcel(Parcel in) {
            return new PinAttachmentInfo(in);
        }

        @Override
        public PinAttachmentInfo[] newArray(int size) {
            return new PinAttachmentInfo[size];
        }
    };

    /**
     * Reading out of the written order would put values into the wrong fields, and since size and
     * create_dt are longs among strings, any shift also misreads their types.
     */
    protected PinAttachmentInfo(Parcel in) {
        pin_uid = in.readString();
        uid = in.readString();
        name = in.readString();
        savedName = in.readString();
        mime_type = in.readString();
        size = in.readLong();
        url = in.readString();
        create_dt = in.readLong();
    }
}
