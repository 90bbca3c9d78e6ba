/*
 * Group lifecycle state with codes 0 and 2; no constant uses 1. valueOf(int) returns DISMISS only
 * for 2, so 1 or any other code reads as NORMAL.
 */
package io.rong.imkit.model.imenum;

/**
 * 群聊状态
 */
public enum GroupStatus {
    /**
     * 正常状态
     */
    NORMAL(0),
    /**
     * 群聊解散
     */
    DISMISS(2),;

    private int value;

    GroupStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static GroupStatus valueOf(int value) {
        for (GroupStatus type : GroupStatus.values()) {
            if (value == type.getValue()) {
                return type;
            }
        }
        return GroupStatus.NORMAL;
    }
}
