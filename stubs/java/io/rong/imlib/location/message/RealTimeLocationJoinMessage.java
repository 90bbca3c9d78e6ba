/*
 * Stands in for the IM client SDK (not served): the notice that a user joined live location sharing in a conversation.
 * JSON: "content" plus the common keys.
 */
package io.rong.imlib.location.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ContentJson;

import org.json.JSONObject;

@MessageTag(value = "RC:RLJoin", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class RealTimeLocationJoinMessage extends MessageContent {

    private String content;

    public RealTimeLocationJoinMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        content = ContentJson.optString(json, "content");
        ContentJson.readCommon(this, json);
    }

    public RealTimeLocationJoinMessage(Parcel in) {
        content = ParcelUtils.readFromParcel(in);
        setExtra(ParcelUtils.readFromParcel(in));
    }

    public String getContent() {
        return content;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        ContentJson.put(json, "content", content);
        ContentJson.putCommon(this, json);
        return ContentJson.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, getExtra());
    }

    public static final Creator<RealTimeLocationJoinMessage> CREATOR = new Creator<RealTimeLocationJoinMessage>() {
        @Override
        public RealTimeLocationJoinMessage createFromParcel(Parcel source) {
            return new RealTimeLocationJoinMessage(source);
        }

        @Override
        public RealTimeLocationJoinMessage[] newArray(int size) {
            return new RealTimeLocationJoinMessage[size];
        }
    };
}
