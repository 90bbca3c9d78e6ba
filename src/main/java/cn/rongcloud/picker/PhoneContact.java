/*
 * Holds one phone-book contact as a Parcelable whose identity is its phone number. equals compares
 * numbers with PhoneNumberUtils.compare and hashCode hashes the hyphen-free number, so getPhoneNum
 * feeds both. Parceling writes six fields in a fixed order that the Parcel constructor reads back.
 */
package cn.rongcloud.picker;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

public class PhoneContact implements Parcelable {

    private int contactId;
    private String displayName;
    /**
     * Starts at -1 until setSex is called.
     */
    private int sex = -1;
    private String userId;
    private String firstChar;
    private String phoneNum;
    private String photoUri;
    private String lookUpKey;

    public PhoneContact() {
        super();
    }

    public PhoneContact(String phoneNum) {
        super();
        this.phoneNum = phoneNum;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected PhoneContact(Parcel in) {
        contactId = in.readInt();
        displayName = in.readString();
        sex = in.readInt();
        phoneNum = in.readString();
        photoUri = in.readString();
        lookUpKey = in.readString();
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }

    public void setLookUpKey(String lookUpKey) {
        this.lookUpKey = lookUpKey;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getFirstChar() {
        return firstChar;
    }

    public void setFirstChar(String firstChar) {
        this.firstChar = firstChar;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getPhoneNum() {
        // Strips every hyphen, e.g. "555-0100" becomes "5550100"; a null phoneNum throws here.
        return phoneNum.replace("-", "");
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PhoneContact))
            return false;
        // Any object that is not a PhoneContact, null included, is unequal; otherwise this raw
        // number is compared with the other's hyphen-free number by PhoneNumberUtils.compare.
        return PhoneNumberUtils.compare(phoneNum, ((PhoneContact) obj).getPhoneNum()) ? true : false;
    }

    @Override
    public int hashCode() {
        // Uses the hyphen-free number, so "555-0100" and "5550100" hash alike.
        return getPhoneNum().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: contactId, displayName, sex, phoneNum,
        // photoUri, lookUpKey.
        dest.writeInt(contactId);
        dest.writeString(displayName);
        dest.writeInt(sex);
        dest.writeString(phoneNum);
        dest.writeString(photoUri);
        dest.writeString(lookUpKey);
    }

    public static final Creator<PhoneContact> CREATOR = new Creator<PhoneContact>() {
        @Override
        public PhoneContact createFromParcel(Parcel in) {
            return new PhoneContact(in);
        }

        @Override
        public PhoneContact[] newArray(int size) {
            return new PhoneContact[size];
        }
    };
}
