/*
 * Stands in for the IM client SDK (not served): the location message under the name this part of the SDK gives it; the
 * client registers and decodes this class, so a decoded message is an io.rong.message.LocationMessage too.
 */
package io.rong.imlib.location.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

@MessageTag(value = "RC:LBSMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class LocationMessage extends io.rong.message.LocationMessage {

    public LocationMessage(byte[] data) {
        super(data);
    }

    public LocationMessage(Parcel in) {
        super(in);
    }

    public static final Creator<LocationMessage> CREATOR = new Creator<LocationMessage>() {
        @Override
        public LocationMessage createFromParcel(Parcel source) {
            return new LocationMessage(source);
        }

        @Override
        public LocationMessage[] newArray(int size) {
            return new LocationMessage[size];
        }
    };
}
