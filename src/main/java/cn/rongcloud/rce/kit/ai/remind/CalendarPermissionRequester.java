package cn.rongcloud.rce.kit.ai.remind;

/**
 * 请求日历权限的回调。
 */
public interface CalendarPermissionRequester {
    /**
     * 如果日历权限尚未授予，发起权限请求。
     */
    void requestCalendarPermissionIfNeeded();
}
