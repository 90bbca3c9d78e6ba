/*
 * Per-member mute standing: 0 is normal, 1 is blacklisted and muted, and 2 is whitelisted and
 * allowed to speak. valueOf(int) maps codes back to constants and returns NORMAL for any other
 * code, such as 3.
 */
package io.rong.imkit.model.imenum;

/**
 * 群聊成员禁言状态
 */

public enum GroupMemberMuteStatus {
    /**
     * 正常状态
     */
    NORMAL(0),
    /**
     * 黑名单，被禁言
     */
    MUTE_BLACKLIST(1),
    /**
     * 白名单，可以发言
     */
    MUTE_WHITELIST(2),;

    private int value;

    GroupMemberMuteStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    public static GroupMemberMuteStatus valueOf(int value) {
        for (GroupMemberMuteStatus type : GroupMemberMuteStatus.values()) {
            if (value == type.getValue()) {
                return type;
            }
        }
        return GroupMemberMuteStatus.NORMAL;
    }
}
