/*
 * Stands in for the IM client SDK (not served): a reply that quotes an earlier message. JSON: "content" (the
 * reply text), "referMsgUserId", "objName" (the quoted content's object name), "referMsg" (its JSON) plus the
 * common keys.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.NativeClient;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

@MessageTag(value = "RC:ReferenceMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class ReferenceMessage extends MessageContent {

    private String content;
    private String referMsgUserId;
    private String objName;
    private MessageContent referMsg;

    public ReferenceMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        content = ContentJson.optString(json, "content");
        referMsgUserId = ContentJson.optString(json, "referMsgUserId");
        objName = ContentJson.optString(json, "objName");
        JSONObject quoted = json.optJSONObject("referMsg");
        if (quoted != null && objName != null) {
            referMsg = NativeClient.getInstance().renderMessageContent(objName,
                    quoted.toString().getBytes(StandardCharsets.UTF_8), null);
        }
        ContentJson.readCommon(this, json);
    }

    public ReferenceMessage(Parcel in) {
        content = ParcelUtils.readFromParcel(in);
        referMsgUserId = ParcelUtils.readFromParcel(in);
        objName = ParcelUtils.readFromParcel(in);
        referMsg = ParcelUtils.readFromParcel(in, MessageContent.class);
        setExtra(ParcelUtils.readFromParcel(in));
    }

    /** The quoted message's content. */
    public MessageContent getReferenceContent() {
        return referMsg;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        ContentJson.put(json, "content", content);
        ContentJson.put(json, "referMsgUserId", referMsgUserId);
        ContentJson.put(json, "objName", objName);
        if (referMsg != null) {
            ContentJson.put(json, "referMsg", ContentJson.parse(referMsg.encode()));
        }
        ContentJson.putCommon(this, json);
        return ContentJson.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, referMsgUserId);
        ParcelUtils.writeToParcel(dest, objName);
        ParcelUtils.writeToParcel(dest, referMsg);
        ParcelUtils.writeToParcel(dest, getExtra());
    }

    public static final Creator<ReferenceMessage> CREATOR = new Creator<ReferenceMessage>() {
        @Override
        public ReferenceMessage createFromParcel(Parcel source) {
            return new ReferenceMessage(source);
        }

        @Override
        public ReferenceMessage[] newArray(int size) {
            return new ReferenceMessage[size];
        }
    };
}
