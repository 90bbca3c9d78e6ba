/*
 * Stands in for the IM client SDK (not served): what a recalled message's content becomes. JSON: "operatorId"
 * (who recalled it), "recallTime", "originalObjectName", "recallContent" (the recalled text, when it was text),
 * "isAdmin", "isDelete" plus the common keys.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;

import org.json.JSONObject;

@MessageTag(value = "RC:RcNtf", flag = MessageTag.ISPERSISTED)
public class RecallNotificationMessage extends NotificationMessage {

    private String operatorId;
    private long recallTime;
    private String originalObjectName;
    private String recallContent;
    private boolean admin;
    private boolean delete;

    public RecallNotificationMessage(String operatorId, long recallTime, String originalObjectName) {
        this.operatorId = operatorId;
        this.recallTime = recallTime;
        this.originalObjectName = originalObjectName;
    }

    public RecallNotificationMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        operatorId = ContentJson.optString(json, "operatorId");
        recallTime = json.optLong("recallTime");
        originalObjectName = ContentJson.optString(json, "originalObjectName");
        recallContent = ContentJson.optString(json, "recallContent");
        admin = json.optBoolean("isAdmin");
        delete = json.optBoolean("isDelete");
        ContentJson.readCommon(this, json);
    }

    public RecallNotificationMessage(Parcel in) {
        operatorId = ParcelUtils.readFromParcel(in);
        recallTime = in.readLong();
        originalObjectName = ParcelUtils.readFromParcel(in);
        recallContent = ParcelUtils.readFromParcel(in);
        admin = in.readInt() == 1;
        delete = in.readInt() == 1;
        setExtra(ParcelUtils.readFromParcel(in));
        setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));
    }

    public String getOperatorId() {
        return operatorId;
    }

    public long getRecallTime() {
        return recallTime;
    }

    public String getOriginalObjectName() {
        return originalObjectName;
    }

    public String getRecallContent() {
        return recallContent;
    }

    public void setRecallContent(String recallContent) {
        this.recallContent = recallContent;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isDelete() {
        return delete;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        ContentJson.put(json, "operatorId", operatorId);
        ContentJson.put(json, "recallTime", recallTime);
        ContentJson.put(json, "originalObjectName", originalObjectName);
        ContentJson.put(json, "recallContent", recallContent);
        ContentJson.put(json, "isAdmin", admin);
        ContentJson.put(json, "isDelete", delete);
        ContentJson.putCommon(this, json);
        return ContentJson.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, operatorId);
        dest.writeLong(recallTime);
        ParcelUtils.writeToParcel(dest, originalObjectName);
        ParcelUtils.writeToParcel(dest, recallContent);
        dest.writeInt(admin ? 1 : 0);
        dest.writeInt(delete ? 1 : 0);
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getMentionedInfo());
    }

    public static final Creator<RecallNotificationMessage> CREATOR = new Creator<RecallNotificationMessage>() {
        @Override
        public RecallNotificationMessage createFromParcel(Parcel source) {
            return new RecallNotificationMessage(source);
        }

        @Override
        public RecallNotificationMessage[] newArray(int size) {
            return new RecallNotificationMessage[size];
        }
    };
}
