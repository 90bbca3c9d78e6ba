/*
 * Holds one app notification's identity (user id, app sign and name), its AppNotificationStatus, a
 * version string and a sent time. Each field has a plain getter and setter with no checks, so
 * unset fields stay null or 0.
 */
package io.rong.imkit.model;

/**
 * The state of one app notification (work notice) message on this device, kept in
 * t_app_notification_status by uid and app sign.
 */
public class AppNotificationInfo {

    private String uid;
    private String appSign;
    private String appName;
    /**
     * Null until set. AppNotificationStatus is stored by ordinal, so reordering that enum changes
     * what stored rows mean.
     */
    private AppNotificationStatus appNotificationStatus;
    private String version;
    private long sentTime;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAppSign() {
        return appSign;
    }

    public void setAppSign(String appSign) {
        this.appSign = appSign;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public AppNotificationStatus getAppNotificationStatus() {
        return appNotificationStatus;
    }

    public void setAppNotificationStatus(AppNotificationStatus appNotificationStatus) {
        this.appNotificationStatus = appNotificationStatus;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }
}
