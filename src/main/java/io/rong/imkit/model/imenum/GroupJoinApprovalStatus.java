/*
 * State of a group join request, coded 0 to 3. valueOf(int) scans the constants for a matching
 * code and otherwise returns PENDING_APPROVAL, so an unexpected 4 looks the same as a genuine
 * pending request.
 */
package io.rong.imkit.model.imenum;

/**
 * 群聊加入信息
 */

public enum GroupJoinApprovalStatus {

    /**
     * 待审批
     */
    PENDING_APPROVAL(0),
    /**
     * 已通过
     */
    APPROVED(1),

    /**
     * 已过期
     */
    EXPIRED_APPROVAL(2),

    /**
     * Code 3 is a status separate from EXPIRED_APPROVAL (2), and valueOf matches it like the
     * others.
     */
    INVALID_APPROVAL(3)
    ;

    private int value;

    GroupJoinApprovalStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    public static GroupJoinApprovalStatus valueOf(int value) {
        for (GroupJoinApprovalStatus type : GroupJoinApprovalStatus.values()) {
            if (value == type.getValue()) {
                return type;
            }
        }
        return GroupJoinApprovalStatus.PENDING_APPROVAL;
    }
}
