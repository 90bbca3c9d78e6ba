/*
 * Carries a call invitation as an IM message: a call id, media type, meeting id and join password,
 * text, record id, conversation type and device group list. encode() and the byte[] constructor
 * carry it through the message library as UTF-8 JSON. writeToParcel() and the Parcel constructor,
 * reached through CREATOR, carry it between Android components. A null media type is sent as AUDIO
 * in both forms, and the sender's user info, when set, goes only into the JSON under the key
 * "user".
 */
package io.rong.callkit.message;

import android.os.Parcel;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.callkit.zj.call.CallMediaType;
import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 发起通知
 */
@MessageTag(value = "ZJ:VCInvite", flag = 0)
public class ZJCallInviteMessage extends MessageContent {
    private static final String TAG = "ZJCallInviteMessage";

    private String senderUserId;
    private int conversationType;//会话类型
    private String content;

    private int recordId;//会诊记录id
    private long uniqueId;
    private CallMediaType mediaType;
    private String groupList;//设备ID[]
    private String joinPwd; //会议默认入会密码
    private String meetingId;

    public ZJCallInviteMessage() {

    }

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }


    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getJoinPwd() {
        return joinPwd;
    }

    public void setJoinPwd(String joinPwd) {
        this.joinPwd = joinPwd;
    }

    public CallMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(CallMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public String getGroupList() {
        return groupList;
    }

    public void setGroupList(String groupList) {
        this.groupList = groupList;
    }


    @Override
    public byte[] encode() {
        // putOpt skips any key whose value is null, so unset strings such as meetingId, joinPwd or
        // groupList are left out of the JSON instead of being written as null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("uniqueId", uniqueId);
            // A null media type is encoded as AUDIO, so every payload from this method has a
            // mediaType key.
            jsonObject.putOpt("mediaType", (mediaType != null ? mediaType : CallMediaType.AUDIO).getValue());
            jsonObject.putOpt("meetingId", meetingId);
            jsonObject.putOpt("joinPwd", joinPwd);
            jsonObject.putOpt("content", content);
            jsonObject.putOpt("recordId", recordId);
            jsonObject.putOpt("conversationType", conversationType);
            jsonObject.putOpt("groupList", groupList);
            // When no user info is set, no "user" key is written, and the decoder then leaves user
            // info unset.
            if (getJSONUserInfo() != null) {
                jsonObject.putOpt("user", getJSONUserInfo());
            }
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting", TAG, "JSONException, " + e.getMessage());
        }

        byte[] data = null;

        try {
            // UTF-8 matches the charset the byte[] constructor decodes with; if getBytes throws,
            // data stays null and null is returned.
            data = jsonObject.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Decodes what encode() produced. Keys missing from the JSON fall back to the optX defaults: 0
     * for uniqueId, recordId and conversationType, and an empty string for meetingId, joinPwd,
     * content and groupList. A string that was null when sent therefore arrives as "".
     */
    public ZJCallInviteMessage(byte[] data) {
        String jsonData = null;
        try {
            jsonData = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If the text is not a JSON object, the JSONException is logged and the fields that were
        // not yet read keep their Java defaults.
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            uniqueId = jsonObject.optLong("uniqueId");
            meetingId = jsonObject.optString("meetingId");
            joinPwd = jsonObject.optString("joinPwd");
            // The media type travels as its value and is mapped back with getValueOf; encode()
            // always writes this key because of its AUDIO fallback.
            mediaType = CallMediaType.getValueOf(jsonObject.optString("mediaType"));
            content = jsonObject.optString("content");
            recordId = jsonObject.optInt("recordId");
            conversationType = jsonObject.optInt("conversationType");
            groupList = jsonObject.optString("groupList");
            // has() guards getJSONObject, which throws when the key is absent.
            if (jsonObject.has("user")) {
                setUserInfo(parseJsonToUserInfo(jsonObject.getJSONObject("user")));
            }
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting", "VoIPInviteMessage", "JSONException, " + e.getMessage());
        }
    }

    /**
     * Writes eight fields in a fixed order, and the Parcel constructor reads them back in exactly
     * that order. Adding, removing or moving a field means changing both methods together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, uniqueId);
        // Same AUDIO fallback as encode(), so a media value is always written at this position.
        ParcelUtils.writeToParcel(dest, (mediaType != null ? mediaType : CallMediaType.AUDIO).getValue());
        ParcelUtils.writeToParcel(dest, meetingId);
        ParcelUtils.writeToParcel(dest, joinPwd);
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, recordId);
        ParcelUtils.writeToParcel(dest, conversationType);
        ParcelUtils.writeToParcel(dest, groupList);
    }

    public ZJCallInviteMessage(Parcel in) {
        uniqueId = ParcelUtils.readLongFromParcel(in);
        String mediaType = ParcelUtils.readFromParcel(in);
        // An empty or null string leaves mediaType null instead of passing it to getValueOf.
        if (!TextUtils.isEmpty(mediaType)) {
            this.mediaType = CallMediaType.getValueOf(mediaType);
        }
        meetingId = ParcelUtils.readFromParcel(in);
        joinPwd = ParcelUtils.readFromParcel(in);
        content = ParcelUtils.readFromParcel(in);
        recordId = ParcelUtils.readIntFromParcel(in);
        conversationType = ParcelUtils.readIntFromParcel(in);
        groupList = ParcelUtils.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild an invite from a Parcel through the constructor above, and to
     * allocate typed arrays.
     */
    public static final Creator<ZJCallInviteMessage> CREATOR = new Creator<ZJCallInviteMessage>() {
        @Override
        public ZJCallInviteMessage createFromParcel(Parcel source) {
            return new ZJCallInviteMessage(source);
        }

        @Override
        public ZJCallInviteMessage[] newArray(int size) {
            return new ZJCallInviteMessage[size];
        }
    };
}
