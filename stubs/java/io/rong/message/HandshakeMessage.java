/*
 * Stands in for the IM client SDK (not served): the signalling message that opens an encrypted session. It is
 * never stored and carries no visible content. JSON: "senderEncId", "receiverEncId".
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag(value = "RC:EncryptRequestMsg", flag = MessageTag.NONE)
public class HandshakeMessage extends MessageContent {

    private String senderEncId;
    private String receiverEncId;

    public HandshakeMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        senderEncId = ContentJson.optString(json, "senderEncId");
        receiverEncId = ContentJson.optString(json, "receiverEncId");
    }

    public HandshakeMessage(Parcel in) {
        senderEncId = ParcelUtils.readFromParcel(in);
        receiverEncId = ParcelUtils.readFromParcel(in);
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        ContentJson.put(json, "senderEncId", senderEncId);
        ContentJson.put(json, "receiverEncId", receiverEncId);
        return ContentJson.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, senderEncId);
        ParcelUtils.writeToParcel(dest, receiverEncId);
    }

    public static final Creator<HandshakeMessage> CREATOR = new Creator<HandshakeMessage>() {
        @Override
        public HandshakeMessage createFromParcel(Parcel source) {
            return new HandshakeMessage(source);
        }

        @Override
        public HandshakeMessage[] newArray(int size) {
            return new HandshakeMessage[size];
        }
    };
}
