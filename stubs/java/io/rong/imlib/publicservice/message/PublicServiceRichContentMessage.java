/*
 * Stands in for the IM client SDK (not served): the single-article message under the name this part of the SDK gives it; the
 * client registers and decodes this class, so a decoded message is an io.rong.message.PublicServiceRichContentMessage too.
 */
package io.rong.imlib.publicservice.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

@MessageTag(value = "RC:PSImgTxtMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PublicServiceRichContentMessage extends io.rong.message.PublicServiceRichContentMessage {

    public PublicServiceRichContentMessage(byte[] data) {
        super(data);
    }

    public PublicServiceRichContentMessage(Parcel in) {
        super(in);
    }

    public static final Creator<PublicServiceRichContentMessage> CREATOR = new Creator<PublicServiceRichContentMessage>() {
        @Override
        public PublicServiceRichContentMessage createFromParcel(Parcel source) {
            return new PublicServiceRichContentMessage(source);
        }

        @Override
        public PublicServiceRichContentMessage[] newArray(int size) {
            return new PublicServiceRichContentMessage[size];
        }
    };
}
