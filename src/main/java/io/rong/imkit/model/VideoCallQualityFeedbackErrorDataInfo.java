package io.rong.imkit.model;

import java.io.Serializable;

/**
 * 视频会议质量反馈上报的数据
 */
public class VideoCallQualityFeedbackErrorDataInfo implements Serializable {
    private String category;
    private String subcategory;
    private int bugFlag;
    private String appOs;
    private String appVersion;
    private String meetingType;
    private String meetingNo;
    private String checkedBug;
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
