/*
 * Notifies that secret chat was turned on or off, but the message itself does not say which.
 * encode sends the fixed body "1". The byte[] and Parcel constructors ignore their input, and
 * writeToParcel writes nothing, so every instance carries the same empty state.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 密聊开启/关闭通知
 */
@MessageTag(value = "RCE:SCPM", flag = MessageTag.ISPERSISTED)
public class SecretChatPromptMessage extends MessageContent {
    public SecretChatPromptMessage() {
    }

    @Override
    public byte[] encode() {
        return "1".getBytes();
    }

    public SecretChatPromptMessage(byte[] data) {
    }

    /**
     * Reads nothing, matching the empty writeToParcel. Adding a field would need reads and writes
     * added on both sides.
     */
    private SecretChatPromptMessage(Parcel parcel) {
    }

    public static final Creator<SecretChatPromptMessage> CREATOR = new Creator<SecretChatPromptMessage>() {

        @Override
        public SecretChatPromptMessage createFromParcel(Parcel source) {
            return new SecretChatPromptMessage(source);
        }

        @Override
        public SecretChatPromptMessage[] newArray(int size) {
            return new SecretChatPromptMessage[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
