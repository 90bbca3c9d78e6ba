package io.rong.imkit.model;

/**
 * State of an app notification (work notice) on this device. getValue is the ordinal, which is
 * what the notification table stores and reads back with values()[value].
 */
public enum AppNotificationStatus {
    NONE,
    UNREAD,
    READED,
    ACCEPT,
    REFUSE,
    CANCEL,
    OVER;

    public int getValue() {
        return ordinal();
    }
}
