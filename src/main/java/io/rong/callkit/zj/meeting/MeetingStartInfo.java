/*
 * Carries the start details of one meeting between Android components as a Parcelable: page id,
 * subject, number, id, join and control passwords, start and end times, record id, staff info and
 * three device flags. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them. meetingEndTime comes last, after the booleans, not next to the start time. A new
 * field has to be added at the same position on both sides. The getters and setters do no checks,
 * so any string may be null.
 */
package io.rong.callkit.zj.meeting;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imkit.model.StaffInfo;

public class MeetingStartInfo  implements Parcelable {
    private int pageId;//页面id(用于会议详情识别多个页面)
    private String meetingSubject;
    private String meetingNo;//会议号
    private String meetingId;//会议id
    private String meetingJoinPwd;
    private String meetingControlPwd;//会议控制密码
    private String meetingStartTime;
    private String meetingEndTime;
    private String meetingRecordId;
    private StaffInfo staffInfo;//用户信息
    private boolean isMicAble;//麦克风是否打开
    private boolean isCameraAble;//摄像头是否打开
    /**
     * Default for a new object; an unparceled copy takes the written value instead.
     */
    private boolean isFrontCamera = true;//是否是前置摄像头


    /**
     * For callers that fill the fields through setters.
     */
    public MeetingStartInfo() {
    }

    /**
     * Reads pageId, then seven strings, staffInfo, three flag bytes and finally meetingEndTime.
     * Any difference in count or order from writeToParcel shifts every later field.
     */
    protected MeetingStartInfo(Parcel in) {
        pageId = in.readInt();
        meetingSubject = in.readString();
        meetingNo = in.readString();
        meetingId = in.readString();
        meetingJoinPwd = in.readString();
        meetingControlPwd = in.readString();
        meetingStartTime = in.readString();
        meetingRecordId = in.readString();
        // StaffInfo's class loader lets the Parcel instantiate that class; a null staffInfo
        // written by writeParcelable reads back as null.
        staffInfo = in.readParcelable(StaffInfo.class.getClassLoader());
        // Any non-zero byte reads as true; writeToParcel only writes 1 or 0.
        isMicAble = in.readByte() != 0;
        isCameraAble = in.readByte() != 0;
        isFrontCamera = in.readByte() != 0;
        meetingEndTime = in.readString();
    }

    /**
     * Required by Parcelable; Android uses it to rebuild single objects and typed arrays from a
     * Parcel.
     */
    public static final Creator<MeetingStartInfo> CREATOR = new Creator<MeetingStartInfo>() {
        @Override
        public MeetingStartInfo createFromParcel(Parcel in) {
            return new MeetingStartInfo(in);
        }

        @Override
        public MeetingStartInfo[] newArray(int size) {
            return new MeetingStartInfo[size];
        }
    };

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public String getMeetingSubject() {
        return meetingSubject;
    }

    public void setMeetingSubject(String meetingSubject) {
        this.meetingSubject = meetingSubject;
    }

    public String getMeetingNo() {
        return meetingNo;
    }

    public void setMeetingNo(String meetingNo) {
        this.meetingNo = meetingNo;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getMeetingJoinPwd() {
        return meetingJoinPwd;
    }

    public void setMeetingJoinPwd(String meetingJoinPwd) {
        this.meetingJoinPwd = meetingJoinPwd;
    }

    public boolean isMicAble() {
        return isMicAble;
    }

    public void setMicAble(boolean micAble) {
        isMicAble = micAble;
    }

    public boolean isCameraAble() {
        return isCameraAble;
    }

    public void setCameraAble(boolean cameraAble) {
        isCameraAble = cameraAble;
    }

    public StaffInfo getStaffInfo() {
        return staffInfo;
    }

    public void setStaffInfo(StaffInfo staffInfo) {
        this.staffInfo = staffInfo;
    }

    public String getMeetingControlPwd() {
        return meetingControlPwd;
    }

    public void setMeetingControlPwd(String meetingControlPwd) {
        this.meetingControlPwd = meetingControlPwd;
    }

    public String getMeetingRecordId() {
        return meetingRecordId;
    }

    public void setMeetingRecordId(String meetingRecordId) {
        this.meetingRecordId = meetingRecordId;
    }

    public String getMeetingStartTime() {
        return meetingStartTime;
    }

    public void setMeetingStartTime(String meetingStartTime) {
        this.meetingStartTime = meetingStartTime;
    }

    public String getMeetingEndTime() {
        return meetingEndTime;
    }

    public void setMeetingEndTime(String meetingEndTime) {
        this.meetingEndTime = meetingEndTime;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pageId);
        dest.writeString(meetingSubject);
        dest.writeString(meetingNo);
        dest.writeString(meetingId);
        dest.writeString(meetingJoinPwd);
        dest.writeString(meetingControlPwd);
        dest.writeString(meetingStartTime);
        // meetingRecordId goes before staffInfo; the end time is written on its own at the very
        // end.
        dest.writeString(meetingRecordId);
        dest.writeParcelable(staffInfo, flags);
        // Each flag is one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (isMicAble ? 1 : 0));
        dest.writeByte((byte) (isCameraAble ? 1 : 0));
        dest.writeByte((byte) (isFrontCamera ? 1 : 0));
        dest.writeString(meetingEndTime);
    }
}
