package com.brivario.schedule.adapter.model;

/**
 * Codes repeat across groups (0, 1 and 2 each appear several times), so compare a code only with
 * members of its own group.
 */
public enum MeetingEnum {

    SOURCE_TYPE_MEETING(1),//会议来源类型
    SOURCE_TYPE_SCHEDULE(2),//日程来源类型 默认是日程
    MEETING_TYPE_OFFLINE(0),// 线下会议
    MEETING_TYPE_ONLINE(1),//线上会议

    MEETING_STATUS_NO_START(0),//会议未开始
    MEETING_STATUS_ING(1),//会议进行中
    MEETING_STATUS_OVER(2),//会议结束

    MEETING_CREATE(21),//会议创建
    MEETING_UPDATE(22),//会议变更

    MEETING_INVITE_STATE_NONE(0),//被邀请人接受或者拒绝状态-无
    MEETING_INVITE_STATE_ACCEPT(1),//被邀请人接受状态
    MEETING_INVITE_STATE_REFUSE(2),//被邀请人拒绝状态
	;

    public int code;

    private MeetingEnum(int code) {
        this.code = code;
    }
}
