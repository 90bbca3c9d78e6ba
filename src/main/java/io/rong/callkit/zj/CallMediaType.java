package io.rong.callkit.zj;

/**
 * Media of a call in the older call stack (ZJCallManager, ZJSdkTool, ZJMeetingManager).
 */
public enum CallMediaType {
    AUDIO,
    VIDEO
}
