package io.rong.callkit.zj.meeting;

/**
 * 会议的状态机
 */
public enum  MeetingState {
    /**
     * Only two states. MeetingSdkTool starts in IDLE.
     */
    CONNECT,       // 连接中
    IDLE           // 空闲状态
}
