/*
 * Whole-group mute switch, coded 0 and 1. valueOf(int) returns MUTE_ON only for 1; every other
 * code, negatives included, yields MUTE_OFF.
 */
package io.rong.imkit.model.imenum;

/**
 * 群聊禁言状态
 */
public enum GroupMuteStatus {
    /**
     * 正常状态
     */
    MUTE_OFF(0),
    /**
     * 群聊禁言
     */
    MUTE_ON(1),;

    private int value;

    GroupMuteStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static GroupMuteStatus valueOf(int value) {
        for (GroupMuteStatus type : GroupMuteStatus.values()) {
            if (value == type.getValue()) {
                return type;
            }
        }
        return GroupMuteStatus.MUTE_OFF;
    }
}
