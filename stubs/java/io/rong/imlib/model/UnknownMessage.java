/*
 * Stands in for the IM client SDK (not served): the content of a message whose object name no registered type
 * claims. It keeps the raw JSON so that it can be passed on unchanged.
 */
package io.rong.imlib.model;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.nio.charset.StandardCharsets;

@MessageTag(value = "RC:UnknownMsg", flag = MessageTag.NONE)
public class UnknownMessage extends MessageContent {

    private final String json;

    public UnknownMessage(byte[] data) {
        json = data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public UnknownMessage(Parcel in) {
        json = ParcelUtils.readFromParcel(in);
    }

    @Override
    public byte[] encode() {
        return json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, json);
    }

    public static final Creator<UnknownMessage> CREATOR = new Creator<UnknownMessage>() {
        @Override
        public UnknownMessage createFromParcel(Parcel source) {
            return new UnknownMessage(source);
        }

        @Override
        public UnknownMessage[] newArray(int size) {
            return new UnknownMessage[size];
        }
    };
}
