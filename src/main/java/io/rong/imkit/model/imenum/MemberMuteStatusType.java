/*
 * Member mute list kind with codes WHITE 0 and BLACK 1. This enum has no reverse lookup.
 */
package io.rong.imkit.model.imenum;

/**
 * 成员禁言类型
 */
public enum MemberMuteStatusType {
    WHITE(0),
    BLACK(1);
    int value;

    MemberMuteStatusType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
