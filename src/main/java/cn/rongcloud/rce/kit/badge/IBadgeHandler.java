package cn.rongcloud.rce.kit.badge;

/**
 * Shows an unread count on the app's launcher icon.
 */
public interface IBadgeHandler {
    void updateBadgeCount(int count);
}
