/*
 * Holds one invitee of a meeting or schedule entry and converts its kind between the enum
 * inviteeType and a string type code. The two backends number that code differently: meetings use
 * 0 for organization and 1 for staff, schedules use the reverse, and any other value means a
 * group. The typeFor methods go from enum to number and the selectIdTypeFor methods go back.
 * idForMeeting, codeForSchedue and the targetIdFor methods choose which identifier stands for the
 * invitee. targetId is shared state: once set, directly or by a targetIdFor call, every method
 * that reads it returns it.
 */
package com.brivario.schedule.adapter.model;

import android.text.TextUtils;

import com.brivario.schedule.utils.ScheduleConst;

import java.io.Serializable;

public class MeetingInviteInfo implements Serializable {

    private String id;
    private String name;
    private String type;//会议：0 部门 1员工 其他群组；日程：0员工 1部门 其他群组
    private int status; //会议邀请状态 0未接受 1接受 2拒绝
    private String code;//员工编码
    private String portraitUrl;//员工头像
    private int acceptType;
    /**
     * Cached by targetIdForMeeting or targetIdForSchedue when empty. codeForMeeting always returns
     * it, and idForMeeting and codeForSchedue return it for non-staff invitees.
     */
    private String targetId;

    private String mdmCode;

    //联系人类型
    private ScheduleConst.SelectIdType inviteeType;

    public String getMdmCode() {
        return mdmCode;
    }

    public void setMdmCode(String mdmCode) {
        this.mdmCode = mdmCode;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public MeetingInviteInfo() {
    }

    public void setInviteeType(ScheduleConst.SelectIdType inviteeType) {
        this.inviteeType = inviteeType;
    }

    public ScheduleConst.SelectIdType getInviteeType() {
        return inviteeType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getAcceptType() {
        return acceptType;
    }

    public void setAcceptType(int acceptType) {
        this.acceptType = acceptType;
    }

    public String getTargetId() {
        return targetId;
    }

    //会议数据选择
    public int typeForMeeting() {
        // Returns -1 when no enum kind was chosen, which keeps an unset invitee apart from a group
        // (2).
        if (inviteeType == null) {
            return -1;
        }
        if (inviteeType.equals(ScheduleConst.SelectIdType.STAFF)) {
            return 1;
        } else if (inviteeType.equals(ScheduleConst.SelectIdType.ORGNIZATION)) {
            return 0;
        } else {
            return 2;
        }
    }

    public ScheduleConst.SelectIdType selectIdTypeForMeeting() {
        // A null or empty type yields null rather than GROUP. For example, "1" gives STAFF and "7"
        // falls through to GROUP.
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        if (type.equals("0")) {
            return ScheduleConst.SelectIdType.ORGNIZATION;
        } else if (type.equals("1")) {
            return ScheduleConst.SelectIdType.STAFF;
        } else {
            return ScheduleConst.SelectIdType.GROUP;
        }
    }

    public String idForMeeting() {
        if (inviteeType == null) {
            return null;
        }
        // Staff are identified by id and every other kind by targetId, which is still null if it
        // was never set or derived.
        if (inviteeType.equals(ScheduleConst.SelectIdType.STAFF)) {
            return id;
        } else {
            return targetId;
        }

    }

    public String codeForMeeting() {
        return targetId;
    }

    //日程数据选择
    public int typeForSchedue() {
        if (inviteeType == null) {
            return -1;
        }
        // Same kinds as typeForMeeting with staff and organization swapped: STAFF gives 0 here
        // against 1 there.
        if (inviteeType.equals(ScheduleConst.SelectIdType.STAFF)) {
            return 0;
        } else if (inviteeType.equals(ScheduleConst.SelectIdType.ORGNIZATION)) {
            return 1;
        } else {
            return 2;
        }
    }

    public ScheduleConst.SelectIdType selectIdTypeForSchedue() {
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        if (type.equals("1")) {
            return ScheduleConst.SelectIdType.ORGNIZATION;
        } else if (type.equals("0")) {
            return ScheduleConst.SelectIdType.STAFF;
        } else {
            return ScheduleConst.SelectIdType.GROUP;
        }
    }

    public String codeForSchedue() {
        // Requires inviteeType to be non-null; unlike the other enum helpers it has no fallback,
        // so a null enum ends in a NullPointerException.
        if (inviteeType.equals(ScheduleConst.SelectIdType.STAFF)) {
            return id;
        } else {
            return targetId;
        }
    }

    public String targetIdForMeeting() {
        // An existing targetId wins, so whichever targetIdFor call first derives a value fixes it
        // for both the meeting and schedule paths.
        if (!TextUtils.isEmpty(targetId)) {
            return targetId;
        }
        // Requires a non-null type when targetId is empty. Types "0" and "1" are keyed by mdmCode
        // and a group by id; for example, type "2" with id "g9" stores and returns "g9".
        if (type.equals("0") || type.equals("1")) {
            targetId = mdmCode;
        } else {
            targetId = id;
        }
        return targetId;
    }

    public String targetIdForSchedue() {
        if (!TextUtils.isEmpty(targetId)) {
            return targetId;
        }
        // "0" and "1" cover staff and organization in either numbering, so the test matches the
        // meeting variant; only the group fallback differs, using code instead of id.
        if (type.equals("1") || type.equals("0")) {
            targetId = mdmCode;
        } else {
            targetId = code;
        }
        return targetId;
    }
}
