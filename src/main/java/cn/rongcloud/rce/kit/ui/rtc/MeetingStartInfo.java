/*
 * Carries what a meeting screen needs to start or rejoin a call: page id, subject, meeting id,
 * join and control passwords, start and end times, record id, the staff profile, microphone and
 * camera switches and the audio device. It is a Parcelable so it can travel in an Intent or
 * between components. The Parcel constructor and writeToParcel must walk the fields in one shared
 * order, which is not the declaration order, since several fields are declared further down after
 * their accessors. Times are plain strings, so no format is checked here.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imkit.model.StaffInfo;
/**
 * 会议开始所需要的信息
 */
public class MeetingStartInfo implements Parcelable {

    private int pageId;
    private String meetingSubject;
    private String meetingId;
    private String meetingJoinPwd;
    private boolean isMicAble;
    private boolean isCameraAble;
    private String audioDevice; //音频设备

    public MeetingStartInfo() {
    }

    /**
     * Reads in writeToParcel order: the int page id, six strings, the staff parcelable, two flag
     * bytes, then the audio device and end time; meetingEndTime is last on both sides, so a new
     * field must be added at the same position in both methods.
     */
    protected MeetingStartInfo(Parcel in) {
        pageId = in.readInt();
        meetingSubject = in.readString();
        meetingId = in.readString();
        meetingJoinPwd = in.readString();
        meetingControlPwd = in.readString();
        meetingStartTime = in.readString();
        meetingRecordId = in.readString();
        // The StaffInfo class loader is passed so the nested Parcelable's class can be resolved
        // when the parcel is read; a null staffInfo written by writeParcelable reads back as null.
        staffInfo = in.readParcelable(StaffInfo.class.getClassLoader());
        // Non-zero means true, matching the 1 or 0 byte written for each flag.
        isMicAble = in.readByte() != 0;
        isCameraAble = in.readByte() != 0;
        audioDevice = in.readString();
        meetingEndTime = in.readString();
    }

    /**
     * Parcel and Intent extras use this to rebuild instances; newArray only allocates an array of
     * nulls.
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

    /**
     * These fields are part of the parcel layout even though declared after the accessors; control
     * password, start time and record id are read and written in the middle of the sequence, and
     * staffInfo and meetingEndTime at their own slots, not where they are declared.
     */
    private String meetingControlPwd; //控制密码
    private String meetingStartTime; //会议开始时间
    private String meetingRecordId; //会议记录ID
    private StaffInfo staffInfo;
    private String meetingEndTime;

    public String getMeetingStartTime() {
        return meetingStartTime;
    }

    public void setMeetingStartTime(String meetingStartTime) {
        this.meetingStartTime = meetingStartTime;
    }

    public String getAudioDevice() {
        return audioDevice;
    }

    public void setAudioDevice(String audioDevice) {
        this.audioDevice = audioDevice;
    }

    public String getMeetingEndTime() {
        return meetingEndTime;
    }

    public void setMeetingEndTime(String meetingEndTime) {
        this.meetingEndTime = meetingEndTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order mirrors the Parcel constructor field for field; changing one side alone
        // shifts every later read, for example dropping meetingControlPwd here would make the
        // reader take the start time as the control password.
        dest.writeInt(pageId);
        dest.writeString(meetingSubject);
        dest.writeString(meetingId);
        dest.writeString(meetingJoinPwd);
        dest.writeString(meetingControlPwd);
        dest.writeString(meetingStartTime);
        dest.writeString(meetingRecordId);
        // The caller's flags are forwarded so the nested StaffInfo is written under the same write
        // context.
        dest.writeParcelable(staffInfo, flags);
        dest.writeByte((byte) (isMicAble ? 1 : 0));
        dest.writeByte((byte) (isCameraAble ? 1 : 0));
        dest.writeString(audioDevice);
        dest.writeString(meetingEndTime);
    }

    @Override
    public int describeContents() {
        // Returns 0; no file-descriptor content is declared for this object.
        return 0;
    }
}
