/*
 * Carries a meeting invite as IM message content tagged "SK:RMInvite", with eight string fields
 * behind plain getters and setters. It has a JSON form for sending and a Parcel form for passing
 * between Android components. encode and the byte[] constructor must use the same key names, and
 * writeToParcel and the Parcel constructor must use the same field order.
 */
package cn.rongcloud.rce.kit.ui.rtc.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "SK:RMInvite", flag = 3)
public class RMInviteMessage extends MessageContent {
    /**
     * Log tag used when building or parsing the JSON fails.
     */
    private static final String TAG = "ZJMeetingInviteMessage";

    /**
     * All values are held and sent as plain strings; nothing here checks or converts their
     * content.
     */
    private String meetingNo;
    private String mrId;
    private String joinPwd;
    private String peoples;
    private String mrUrl;

    private String beginTime;
    private String endTime;
    private String title;


    /**
     * No-argument constructor for building an outgoing message through the setters.
     */
    public RMInviteMessage() {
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
     * putOpt leaves out keys whose value is null, so unset fields are absent from the JSON rather
     * than written as null. If a JSONException occurs, keys added before it are kept and the rest
     * are dropped. Returns the UTF-8 bytes, or null if the conversion throws.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("meetingNo", meetingNo);
            jsonObject.putOpt("mrId", mrId);
            jsonObject.putOpt("mrUrl", mrUrl);
            jsonObject.putOpt("joinPwd", joinPwd);
            jsonObject.putOpt("peoples", peoples);

            jsonObject.putOpt("beginTime", beginTime);
            jsonObject.putOpt("endTime", endTime);
            jsonObject.putOpt("title", title);
        } catch (JSONException e) {
            SLog.e(TAG, "JSONException, " + e.getMessage());
        }

        byte[] data = null;
        try {
            data = jsonObject.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Decodes the bytes as UTF-8 and reads each key with optString, which yields an empty string
     * for a missing key, so a field left null before encode comes back as "" after a round trip. A
     * parse failure is logged and leaves every field null.
     */
    public RMInviteMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            meetingNo = jsonObject.optString("meetingNo");
            mrId = jsonObject.optString("mrId");
            joinPwd = jsonObject.optString("joinPwd");
            beginTime = jsonObject.optString("beginTime");

            peoples = jsonObject.optString("peoples");
            mrUrl = jsonObject.optString("mrUrl");
            title = jsonObject.optString("title");
            endTime = jsonObject.optString("endTime");

        } catch (JSONException e) {
            SLog.e(TAG, "JSONException, " + e.getMessage());
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eight fields in a fixed order that the Parcel constructor reads back in exactly
     * the same order; adding or reordering a field needs both changed together, or values land in
     * the wrong fields.
     */
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, meetingNo);
        ParcelUtils.writeToParcel(dest, mrId);
        ParcelUtils.writeToParcel(dest, peoples);
        ParcelUtils.writeToParcel(dest, joinPwd);

        ParcelUtils.writeToParcel(dest, mrUrl);
        ParcelUtils.writeToParcel(dest, beginTime);
        ParcelUtils.writeToParcel(dest, endTime);
        ParcelUtils.writeToParcel(dest, title);
    }

    public RMInviteMessage(Parcel dest) {
        meetingNo = ParcelUtils.readFromParcel(dest);
        mrId = ParcelUtils.readFromParcel(dest);
        peoples = ParcelUtils.readFromParcel(dest);
        joinPwd = ParcelUtils.readFromParcel(dest);

        mrUrl = ParcelUtils.readFromParcel(dest);
        beginTime = ParcelUtils.readFromParcel(dest);
        endTime = ParcelUtils.readFromParcel(dest);
        title = ParcelUtils.readFromParcel(dest);
    }

    /**
     * Used by Android to rebuild the message from a Parcel through the Parcel constructor, and to
     * allocate arrays of it.
     */
    public static final Parcelable.Creator<RMInviteMessage> CREATOR = new Parcelable.Creator<RMInviteMessage>() {
        public RMInviteMessage createFromParcel(Parcel source) {
            return new RMInviteMessage(source);
        }

        public RMInviteMessage[] newArray(int size) {
            return new RMInviteMessage[size];
        }
    };
}
