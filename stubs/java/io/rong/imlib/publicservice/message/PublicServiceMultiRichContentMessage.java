/*
 * Stands in for the IM client SDK (not served): the multi-article message under the name this part of the SDK gives it; the
 * client registers and decodes this class, so a decoded message is an io.rong.message.PublicServiceMultiRichContentMessage too.
 */
package io.rong.imlib.publicservice.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

@MessageTag(value = "RC:PSMultiImgTxtMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PublicServiceMultiRichContentMessage extends io.rong.message.PublicServiceMultiRichContentMessage {

    public PublicServiceMultiRichContentMessage(byte[] data) {
        super(data);
    }

    public PublicServiceMultiRichContentMessage(Parcel in) {
        super(in);
    }

    public static final Creator<PublicServiceMultiRichContentMessage> CREATOR = new Creator<PublicServiceMultiRichContentMessage>() {
        @Override
        public PublicServiceMultiRichContentMessage createFromParcel(Parcel source) {
            return new PublicServiceMultiRichContentMessage(source);
        }

        @Override
        public PublicServiceMultiRichContentMessage[] newArray(int size) {
            return new PublicServiceMultiRichContentMessage[size];
        }
    };
}
