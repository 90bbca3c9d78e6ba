/*
 * Carries one audio/video call quality feedback report as plain getters and setters, with no
 * validation, defaults or derived values, so a field left unset stays null, or 0 for bugFlag.
 * Implementing Serializable lets an instance pass through standard Java serialization; every field
 * is a String or an int, so nothing extra is needed for that.
 */
package io.rong.imkit.model;

import java.io.Serializable;

/**
 * 音视频通话质量反馈上报的数据
 */
public class VideoCallQualityFeedbackErrorDataInfo implements Serializable {
    /** 类别 */
    private String category;
    /** 子类别 */
    private String subcategory;
    /** 问题标记 */
    private int bugFlag;
    /** 客户端系统 */
    private String appOs;
    /** 客户端版本 */
    private String appVersion;
    /** 会议类型 */
    private String meetingType;
    /** 会议号 */
    private String meetingNo;
    /** 勾选的问题，以 ; 分隔 */
    private String checkedBug;
    /** 问题描述 */
    private String bugDesc;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    /**
     * bugFlag is a primitive int, so a report that never sets it carries 0 rather than an absent
     * value.
     */
    public int getBugFlag() {
        return bugFlag;
    }

    public void setBugFlag(int bugFlag) {
        this.bugFlag = bugFlag;
    }

    public String getAppOs() {
        return appOs;
    }

    public void setAppOs(String appOs) {
        this.appOs = appOs;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getMeetingType() {
        return meetingType;
    }

    public void setMeetingType(String meetingType) {
        this.meetingType = meetingType;
    }

    public String getMeetingNo() {
        return meetingNo;
    }

    public void setMeetingNo(String meetingNo) {
        this.meetingNo = meetingNo;
    }

    public String getCheckedBug() {
        return checkedBug;
    }

    /**
     * Stored as given: joining several checked items with ; and splitting them again is left to
     * the code that builds or reads the report.
     */
    public void setCheckedBug(String checkedBug) {
        this.checkedBug = checkedBug;
    }

    public String getBugDesc() {
        return bugDesc;
    }

    public void setBugDesc(String bugDesc) {
        this.bugDesc = bugDesc;
    }
}
