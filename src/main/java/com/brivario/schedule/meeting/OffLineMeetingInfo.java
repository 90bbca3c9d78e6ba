/*
 * Carries the reply of requestOfflineMeetingInfo, the booking call made when joining a video
 * meeting: a record id, a privRoomCuid value, two passwords and a meeting number, each kept in a
 * plain getter and setter pair.
 */
package com.brivario.schedule.meeting;

import java.io.Serializable;

public class OffLineMeetingInfo implements Serializable {

    /**
     * A primitive long, so an object that was never filled in reports 0 here rather than null.
     */
    private long recordId;
    private String privRoomCuid;
    private String ctrlPwd;
    private String joinPwd;
    private String meetingNo;


    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getPrivRoomCuid() {
        return privRoomCuid;
    }

    public void setPrivRoomCuid(String privRoomCuid) {
        this.privRoomCuid = privRoomCuid;
    }

    public String getCtrlPwd() {
        return ctrlPwd;
    }

    public void setCtrlPwd(String ctrlPwd) {
        this.ctrlPwd = ctrlPwd;
    }

    public String getJoinPwd() {
        return joinPwd;
    }

    public void setJoinPwd(String joinPwd) {
        this.joinPwd = joinPwd;
    }

    public String getMeetingNo() {
        return meetingNo;
    }

    public void setMeetingNo(String meetingNo) {
        this.meetingNo = meetingNo;
    }

    @Override
    public String toString() {
        // Null strings print as null inside the quotes, and recordId prints without quotes.
        return "OffLineMeetingInfo{" +
                "recordId=" + recordId +
                ", privRoomCuid='" + privRoomCuid + '\'' +
                ", ctrlPwd='" + ctrlPwd + '\'' +
                ", joinPwd='" + joinPwd + '\'' +
                ", meetingNo='" + meetingNo + '\'' +
                '}';
    }
}
