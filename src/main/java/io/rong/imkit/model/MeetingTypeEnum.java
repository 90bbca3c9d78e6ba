/*
 * Maps each meeting kind (meeting, voice, video) to the lowercase string code kept in its public
 * type field.
 */
package io.rong.imkit.model;

/**
 * 单群聊类型，用于会议中添加会议成员调用的接口
 *
 */
public enum MeetingTypeEnum {

    /**
     * 群聊
     */
    MEETING_TYPE_MEETING("meeting"),
    /**
     * 语音
     */
    MEETING_TYPE_VOICE("voice"),
    /**
     * 视频
     */
    MEETING_TYPE_VIDEO("video");

    public String type;

    MeetingTypeEnum(String type) {
        this.type = type;
    }
}
