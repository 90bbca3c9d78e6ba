/*
 * Stands in for the IM client SDK (not served): the signalling message that ends an encrypted session. Never
 * stored. JSON: "senderEncId", "receiverEncId".
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag(value = "RC:EncryptTerminateMsg", flag = MessageTag.NONE)
public class RCEncryptTerminateMessage extends MessageContent {

    private String senderEncId;
    private String receiverEncId;

    public RCEncryptTerminateMessage() {
    }

    public RCEncryptTerminateMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        senderEncId = ContentJson.optString(json, "senderEncId");
        receiverEncId = ContentJson.optString(json, "receiverEncId");
    }

    public RCEncryptTerminateMessage(Parcel in) {
        senderEncId = ParcelUtils.readFromParcel(in);
        receiverEncId = ParcelUtils.readFromParcel(in);
    }

    public void setSenderEncId(String senderEncId) {
        this.senderEncId = senderEncId;
    }

    public void setReceiverEncId(String receiverEncId) {
        this.receiverEncId = receiverEncId;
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

    public static final Creator<RCEncryptTerminateMessage> CREATOR = new Creator<RCEncryptTerminateMessage>() {
        @Override
        public RCEncryptTerminateMessage createFromParcel(Parcel source) {
            return new RCEncryptTerminateMessage(source);
        }

        @Override
        public RCEncryptTerminateMessage[] newArray(int size) {
            return new RCEncryptTerminateMessage[size];
        }
    };
}
