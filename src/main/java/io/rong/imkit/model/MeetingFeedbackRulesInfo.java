/*
 * Holds the meeting feedback rules as five independent settings objects: audio input and audio
 * output (both CommonFeedBackInfo), video, alert quota, and role configuration. Each getter and
 * setter stores or returns the reference as given, with no null check, so callers must handle
 * sections that were never set. Because the class is Serializable, Java serialization of an
 * instance succeeds only if every non-null nested settings object is itself serializable.
 */
package io.rong.imkit.model;

import java.io.Serializable;

public class MeetingFeedbackRulesInfo implements Serializable {

    /**
     * 跟音频输入相关的反馈字段，如麦克风权限、麦克风输入长时静音等 组内音频输入问题
     */
    private CommonFeedBackInfo audioInputSettings;

    /**
     * 跟音频输出相关的反馈字段，如扬声器权限不足等 组内音频输出问题
     */
    private CommonFeedBackInfo audioOutputSettings;

    /**
     * 跟视频功能项相关的反馈，如摄像头权限不足，无法使用视频功能
     */
    private VideoSettingsInfo videoSettings;

    /**
     * 检查告警配额相关规则
     */
    private CheckAlertQuotaSettingsInfo checkAlertQuotaSettings;

    /**
     * 反馈规则角色配置
     */
    private FeedbackConfigSettingsInfo feedbackConfigSettings;

    public CommonFeedBackInfo getAudioInputSettings() {
        return audioInputSettings;
    }

    public void setAudioInputSettings(CommonFeedBackInfo audioInputSettings) {
        this.audioInputSettings = audioInputSettings;
    }

    public CommonFeedBackInfo getAudioOutputSettings() {
        return audioOutputSettings;
    }

    public void setAudioOutputSettings(CommonFeedBackInfo audioOutputSettings) {
        this.audioOutputSettings = audioOutputSettings;
    }

    public VideoSettingsInfo getVideoSettings() {
        return videoSettings;
    }

    public void setVideoSettings(VideoSettingsInfo videoSettings) {
        this.videoSettings = videoSettings;
    }

    public CheckAlertQuotaSettingsInfo getCheckAlertQuotaSettings() {
        return checkAlertQuotaSettings;
    }

    public void setCheckAlertQuotaSettings(CheckAlertQuotaSettingsInfo checkAlertQuotaSettings) {
        this.checkAlertQuotaSettings = checkAlertQuotaSettings;
    }

    public FeedbackConfigSettingsInfo getFeedbackConfigSettings() {
        return feedbackConfigSettings;
    }

    public void setFeedbackConfigSettings(FeedbackConfigSettingsInfo feedbackConfigSettings) {
        this.feedbackConfigSettings = feedbackConfigSettings;
    }

    @Override
    public String toString() {
        // Builds a debug string from each nested object's own toString, so a null section prints
        // as "null" and the detail shown depends on those classes.
        return "MeetingFeedbackRulesInfo{"
                + "audioInputSettings="
                + audioInputSettings
                + ", audioOutputSettings="
                + audioOutputSettings
                + ", videoSettings="
                + videoSettings
                + ", checkAlertQuotaSettings="
                + checkAlertQuotaSettings
                + ", feedbackConfigSettings="
                + feedbackConfigSettings
                + '}';
    }
}
