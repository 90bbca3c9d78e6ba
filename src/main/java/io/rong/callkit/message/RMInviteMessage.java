/*
 * Message content for a meeting invitation, holding nine string fields such as meeting number,
 * room id, join password, URL, times, title and body. encode turns them into UTF-8 JSON and the
 * byte[] constructor parses them back. writeToParcel and the Parcel constructor move the same
 * fields positionally, so their orders must match. CREATOR rebuilds instances through the Parcel
 * constructor.
 */
package io.rong.callkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "SK:RMInvite")
public class RMInviteMessage extends MessageContent {

    private final static String TAG = "ZJMeetingInviteMessage";

    private String meetingNo;
    private String mrId;
    private String joinPwd;
    private String peoples;
    private String mrUrl;
    private String beginTime;
    private String endTime;
    private String title;
    private String content;

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setMrId(String mrId) {
        this.mrId = mrId;
    }

    public String getMrId() {
        return mrId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setPeoples(String peoples) {
        this.peoples = peoples;
    }

    public String getPeoples() {
        return peoples;
    }

    public void setMrUrl(String mrUrl) {
        this.mrUrl = mrUrl;
    }

    public String getMrUrl() {
        return mrUrl;
    }

    public void setJoinPwd(String joinPwd) {
        this.joinPwd = joinPwd;
    }

    public String getJoinPwd() {
        return joinPwd;
    }

    public String getMeetingNo() {
        return meetingNo;
    }

    public void setMeetingNo(String meetingNo) {
        this.meetingNo = meetingNo;
    }




    /**
     * Leaves every field null. Because encode uses putOpt, nulls are left out of the JSON rather
     * than written.
     */
    public RMInviteMessage() {
    }

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();
        try {
            // putOpt skips null values, so an unset field has no key at all. For example, a null
            // mrUrl is omitted here and later decoded as "" by the byte[] constructor.
            object.putOpt("meetingNo", meetingNo);
            object.putOpt("mrId", mrId);
            object.putOpt("mrUrl", mrUrl);
            object.putOpt("joinPwd", joinPwd);
            object.putOpt("peoples", peoples);
            object.putOpt("beginTime", beginTime);
            object.putOpt("endTime", endTime);
            object.putOpt("title", title);
            object.putOpt("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] data = null;
        try {
            // UTF-8 matches the decoding in the byte[] constructor; if getBytes throws, data stays
            // null and null is returned.
            data = object.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * optString returns "" for an absent key, so a field decoded here is never null. The Parcel
     * path, by contrast, can restore nulls.
     */
    public RMInviteMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // If parsing throws, no field has been assigned yet, so every field stays null and the
            // error is only printed.
            JSONObject jsonObj = new JSONObject(jsonStr);
            this.meetingNo = jsonObj.optString("meetingNo");
            this.mrId = jsonObj.optString("mrId");
            this.joinPwd = jsonObj.optString("joinPwd");
            this.beginTime = jsonObj.optString("beginTime");
            this.peoples = jsonObj.optString("peoples");
            this.mrUrl = jsonObj.optString("mrUrl");
            this.title = jsonObj.optString("title");
            this.endTime = jsonObj.optString("endTime");
            this.content = jsonObj.optString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is meetingNo, mrId, peoples, joinPwd, mrUrl, beginTime, endTime, title,
        // content. Values are read back by position, so this order must stay the same as in the
        // Parcel constructor, even though it differs from the JSON key order.
        ParcelUtils.writeToParcel(dest, meetingNo);
        ParcelUtils.writeToParcel(dest, mrId);
        ParcelUtils.writeToParcel(dest, peoples);
        ParcelUtils.writeToParcel(dest, joinPwd);
        ParcelUtils.writeToParcel(dest, mrUrl);
        ParcelUtils.writeToParcel(dest, beginTime);
        ParcelUtils.writeToParcel(dest, endTime);
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, content);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Swapping two lines here would put, say,
     * peoples into mrId without any error.
     */
    public RMInviteMessage(Parcel in) {
        this.meetingNo = ParcelUtils.readFromParcel(in);
        this.mrId = ParcelUtils.readFromParcel(in);
        this.peoples = ParcelUtils.readFromParcel(in);
        this.joinPwd = ParcelUtils.readFromParcel(in);
        this.mrUrl = ParcelUtils.readFromParcel(in);
        this.beginTime = ParcelUtils.readFromParcel(in);
        this.endTime = ParcelUtils.readFromParcel(in);
        this.title = ParcelUtils.readFromParcel(in);
        this.content = ParcelUtils.readFromParcel(in);
    }

    @Override
    public String toString() {
        // Lists all nine fields, including joinPwd, in an order of its own that does not match the
        // parcel or JSON order.
        return "RMInviteMessage{" +
                "meetingNo='" + meetingNo + '\'' +
                ", mrId='" + mrId + '\'' +
                ", joinPwd='" + joinPwd + '\'' +
                ", title='" + title + '\'' +
                ", peoples='" + peoples + '\'' +
                ", mrUrl='" + mrUrl + '\'' +
                ", beginTime='" + beginTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", content='" + content + '\'' +
                '}';
    }

    /**
     * Parcelable requires this static CREATOR; it delegates to the Parcel constructor, so it
     * follows the same read order.
     */
    public static final Parcelable.Creator<RMInviteMessage> CREATOR = new Parcelable.Creator<RMInviteMessage>() {
        @Override
        public RMInviteMessage createFromParcel(Parcel source) {
            return new RMInviteMessage(source);
        }

        @Override
        public RMInviteMessage[] newArray(int size) {
            return new RMInviteMessage[size];
        }
    };
}
