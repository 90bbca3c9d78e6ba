/*
 * Whether joining a group requires verification, coded 0 and 1. valueOf(int) returns VERIFY_ON
 * only for 1, so any other code, such as 2, reads as VERIFY_OFF.
 */
package io.rong.imkit.model.imenum;

/**
 * 群聊加入验证状态
 */

public enum GroupJoinVerify {
    /**
     * 关闭群聊验证
     */
    VERIFY_OFF(0),
    /**
     * 群聊加入验证
     */
    VERIFY_ON(1),;

    private int value;

    GroupJoinVerify(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    public static GroupJoinVerify valueOf(int value) {
        for (GroupJoinVerify type : GroupJoinVerify.values()) {
            if (value == type.getValue()) {
                return type;
            }
        }
        return GroupJoinVerify.VERIFY_OFF;
    }

}
