/*
 * Holds a process-wide app status in a lazily created singleton. The status starts as
 * STATUS_FORCE_KILLED and changes only when a caller sets it.
 */
package cn.rongcloud.common;

/**
 * @Description App状态管理
 */
public class AppStatusManager {
    /**
     * Public and mutable, so it can be written directly as well as through setAppStatus.
     */
    public AppStatusConstant appStatus = AppStatusConstant.STATUS_FORCE_KILLED;

    private AppStatusManager() {

    }

    public static AppStatusManager getInstance() {
        return INSTANCE.appStatusManager;
    }

    public AppStatusConstant getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(AppStatusConstant appStatus) {
        this.appStatus = appStatus;
    }


    public enum AppStatusConstant {
        /**
         * 被系统回收
         */
        STATUS_FORCE_KILLED,
        /**
         * 正在正常使用中
         */
        STATUS_NORMAL

    }

    private static class INSTANCE{
        private static final AppStatusManager appStatusManager = new AppStatusManager();
    }
}
