/*
 * Defines the meeting-invite message sent through the messaging library under the tag
 * "ZJ:MeetingCallInvite". It carries the meeting number, id, join password, media type, title,
 * text, conversation type and group list. The message has two serialized forms. One is UTF-8 JSON,
 * written by encode and read back by the byte-array constructor. The other is an Android Parcel,
 * written by writeToParcel and read back by the Parcel constructor through CREATOR. Both writers
 * fall back to AUDIO when no media type is set. Only the JSON form carries the sender's user info.
 */
package io.rong.callkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.common.util.log.SLog;

import io.rong.callkit.zj.call.CallMediaType;
import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "ZJ:MeetingCallInvite", flag = 0)
public class ZJMeetingCallInviteMessage extends MessageContent {
    private static final String TAG = "ZJCallInviteMessage";
    private long uniqueId;
    private String senderUserId;
    private CallMediaType mediaType;  //会议模式，音视频等
    private String meetingNo;
    private String meetingId;
    private String joinPwd;
    private String title;
    private String content;
    private int conversationType;

    /**
     * Kept as one opaque string in both forms; no list structure is parsed here.
     */
    private String groupList;

    public ZJMeetingCallInviteMessage() {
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

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMeetingNo() {
        return meetingNo;
    }

    public void setMeetingNo(String meetingNo) {
        this.meetingNo = meetingNo;
    }

    public String getGroupList() {
        return groupList;
    }

    public void setGroupList(String groupList) {
        this.groupList = groupList;
    }

    /**
     * JSONObject.putOpt skips null values, so any unset string field is left out of the JSON, and
     * the decoder then reads it back as "" rather than null.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        byte[] data = null;

        try {
            jsonObj.putOpt("uniqueId", uniqueId);
            // Copies the field into a local so that the AUDIO fallback goes into the output
            // without changing the message itself; a message with no media type keeps a null field
            // after encoding.
            CallMediaType mediaType = this.mediaType;
            if (mediaType == null) {
                mediaType = CallMediaType.AUDIO;
            }
            jsonObj.putOpt("mediaType", mediaType.getValue());
            jsonObj.putOpt("meetingId", meetingId);
            jsonObj.putOpt("meetingNo", meetingNo);
            jsonObj.putOpt("joinPwd", joinPwd);
            jsonObj.putOpt("content", content);
            jsonObj.putOpt("title", title);
            jsonObj.putOpt("conversationType", conversationType);
            jsonObj.putOpt("groupList", groupList);
            // User info is added only when the base class returns one; without it the JSON has no
            // "user" key and the decoder skips setUserInfo.
            if (getJSONUserInfo() != null) {
                jsonObj.putOpt("user", getJSONUserInfo());
            }
        } catch (JSONException e) {
            // A JSON error is logged and encoding still goes on, so the bytes hold whatever keys
            // were put before the failure.
            SLog.e("Teams-VideoMeeting",
                    "ZJCallInviteMessage",
                    "JSONException, " + e.getMessage());
        }
        try {
            // If conversion to UTF-8 bytes throws, the stack trace is printed and encode returns
            // null.
            data = jsonObj.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * Decodes the JSON produced by encode. Missing keys take the opt defaults: uniqueId 0,
     * conversationType 0 and "" for the strings. For example, a message encoded with a null
     * joinPwd comes back with joinPwd "".
     */
    public ZJMeetingCallInviteMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            uniqueId = jsonObj.optLong("uniqueId");
            meetingNo = jsonObj.optString("meetingNo");
            meetingId = jsonObj.optString("meetingId");
            joinPwd = jsonObj.optString("joinPwd");
            // The media type is read as text and mapped back to the enum through
            // CallMediaType.getValueOf.
            mediaType = CallMediaType.getValueOf(jsonObj.optString("mediaType"));
            title = jsonObj.optString("title");
            content = jsonObj.optString("content");
            conversationType = jsonObj.optInt("conversationType");
            groupList = jsonObj.optString("groupList");
            // getJSONObject throws if "user" is not an object. The catch below then logs it, and
            // the fields assigned before this point keep their values.
            if (jsonObj.has("user")) {
                setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));
            }
        } catch (JSONException e) {
            SLog.e("Teams-VideoMeeting",
                    "VoIPInviteMessage",
                    "JSONException, " + e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the contract with the Parcel constructor below, which reads
        // the same fields in the same order. Adding, removing or reordering a field on only one
        // side shifts every later value.
        ParcelUtils.writeToParcel(dest, uniqueId);
        CallMediaType mediaType = this.mediaType;
        // Same AUDIO fallback as in encode, so both forms agree on what a null media type becomes.
        ParcelUtils.writeToParcel(dest, (mediaType == null ? CallMediaType.AUDIO : mediaType).getValue());
        ParcelUtils.writeToParcel(dest, meetingNo);
        ParcelUtils.writeToParcel(dest, meetingId);
        ParcelUtils.writeToParcel(dest, joinPwd);
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, conversationType);
        ParcelUtils.writeToParcel(dest, groupList);
    }

    /**
     * Reads back in exactly the order writeToParcel wrote. User info is not part of the parcel, so
     * a message rebuilt here has none.
     */
    public ZJMeetingCallInviteMessage(Parcel in) {
        uniqueId = ParcelUtils.readLongFromParcel(in);
        mediaType =
                CallMediaType.getValueOf(ParcelUtils.readFromParcel(in));
        meetingNo = ParcelUtils.readFromParcel(in);
        meetingId = ParcelUtils.readFromParcel(in);
        joinPwd = ParcelUtils.readFromParcel(in);
        title = ParcelUtils.readFromParcel(in);
        content = ParcelUtils.readFromParcel(in);
        conversationType = ParcelUtils.readIntFromParcel(in);
        groupList = ParcelUtils.readFromParcel(in);
    }

    /**
     * Required by Parcelable; unparcelling goes through the Parcel constructor above.
     */
    public static final Parcelable.Creator<ZJMeetingCallInviteMessage> CREATOR =
            new Parcelable.Creator<ZJMeetingCallInviteMessage>() {
                @Override
                public ZJMeetingCallInviteMessage createFromParcel(Parcel source) {
                    return new ZJMeetingCallInviteMessage(source);
                }

                @Override
                public ZJMeetingCallInviteMessage[] newArray(int size) {
                    return new ZJMeetingCallInviteMessage[size];
                }
            };
}
