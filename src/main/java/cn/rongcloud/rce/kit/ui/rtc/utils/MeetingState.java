package cn.rongcloud.rce.kit.ui.rtc.utils;

/**
 * ZJMeetingManager reports IDLE whenever its sdkTool is null.
 */
public enum MeetingState {
    CONNECT, // 会议中
    IDLE //会议结束
}
