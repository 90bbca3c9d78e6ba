/*
 * Stands in for the IM client SDK (not served): the result codes and settings of its core client.
 */
package io.rong.imlib;

public interface IRongCoreEnum {

    enum CoreErrorCode {
        SUCCESS(0, "success"),
        UNKNOWN(-1, "unknown"),
        RC_NET_UNAVAILABLE(1, "not connected"),
        PARAMETER_ERROR(4, "parameter error"),
        RC_USER_SETTING_DISABLED(6, "user setting is disabled");

        public final int code;
        public final String msg;

        CoreErrorCode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getValue() {
            return code;
        }

        public String getMessage() {
            return msg;
        }
    }

    /** How much of a conversation's (or channel's) traffic raises a notification. */
    enum PushNotificationLevel {
        PUSH_NOTIFICATION_LEVEL_ALL_MESSAGE(-1),
        PUSH_NOTIFICATION_LEVEL_DEFAULT(0),
        PUSH_NOTIFICATION_LEVEL_MENTION(1),
        PUSH_NOTIFICATION_LEVEL_BLOCKED(2);

        private final int value;

        PushNotificationLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
