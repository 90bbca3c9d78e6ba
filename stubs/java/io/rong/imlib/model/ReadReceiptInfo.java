/*
 * Stands in for the IM client SDK (not served): the read-receipt state of a sent message: whether a receipt was
 * asked for, and who has answered (user id -> time read).
 */
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ReadReceiptInfo implements Parcelable {

    private boolean isReadReceiptMessage;
    private boolean hasRespond;
    private HashMap<String, Long> respondUserIdList;

    public ReadReceiptInfo() {
    }

    @SuppressWarnings("unchecked")
    public ReadReceiptInfo(Parcel in) {
        isReadReceiptMessage = in.readInt() == 1;
        hasRespond = in.readInt() == 1;
        respondUserIdList = (HashMap<String, Long>) in.readSerializable();
    }

    public boolean isReadReceiptMessage() {
        return isReadReceiptMessage;
    }

    public void setIsReadReceiptMessage(boolean isReadReceiptMessage) {
        this.isReadReceiptMessage = isReadReceiptMessage;
    }

    public boolean hasRespond() {
        return hasRespond;
    }

    public void setHasRespond(boolean hasRespond) {
        this.hasRespond = hasRespond;
    }

    public HashMap<String, Long> getRespondUserIdList() {
        return respondUserIdList;
    }

    public void setRespondUserIdList(HashMap<String, Long> respondUserIdList) {
        this.respondUserIdList = respondUserIdList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isReadReceiptMessage ? 1 : 0);
        dest.writeInt(hasRespond ? 1 : 0);
        dest.writeSerializable(respondUserIdList);
    }

    public static final Creator<ReadReceiptInfo> CREATOR = new Creator<ReadReceiptInfo>() {
        @Override
        public ReadReceiptInfo createFromParcel(Parcel source) {
            return new ReadReceiptInfo(source);
        }

        @Override
        public ReadReceiptInfo[] newArray(int size) {
            return new ReadReceiptInfo[size];
        }
    };
}
