/*
 * Plain bean with five fields: an int record id, a room identifier, control and join passwords,
 * and a meeting number. Its meetingNo and joinPwd share names with the JSON keys that
 * MeetingOrderInfo maps to videoMeetingNo and videoMeetingJoinPwd, but nothing here copies values
 * between the two.
 */
package com.brivario.schedule.adapter.model;

public class OnlineMeetingOrderInfo {

    private int recordId;
    private String privRoomCuid;
    private String ctrlPwd;
    private String joinPwd;
    private String meetingNo;

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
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
}
