/*
 * Marks a secret chat as canceled, and the message carries no data. encode sends a fixed
 * one-character body, "1". The byte[] and Parcel constructors ignore their input, and
 * writeToParcel writes nothing, so every instance is the same.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 密聊已取消消息体
 */
@MessageTag(value = "RCE:SecretCanceled", flag = MessageTag.ISPERSISTED)
public class SecretChatCanceledMessage extends MessageContent {
    public SecretChatCanceledMessage() {
    }

    @Override
    public byte[] encode() {
        // getBytes() uses the platform default charset. "1" is ASCII, so the result is the same
        // single byte under UTF-8 and other common charsets.
        return "1".getBytes();
    }

    private SecretChatCanceledMessage(Parcel parcel) {
    }

    public static final Creator<SecretChatCanceledMessage> CREATOR = new Creator<SecretChatCanceledMessage>() {

        @Override
        public SecretChatCanceledMessage createFromParcel(Parcel source) {
            return new SecretChatCanceledMessage(source);
        }

        @Override
        public SecretChatCanceledMessage[] newArray(int size) {
            return new SecretChatCanceledMessage[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * The received bytes are ignored. Any body decodes to the same empty message.
     */
    public SecretChatCanceledMessage(byte[] data) {
    }
}
