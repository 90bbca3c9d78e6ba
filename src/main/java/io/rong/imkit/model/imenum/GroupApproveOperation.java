/*
 * Join-review action with integer codes 1 and 5. valueOf(int) sits beside the generated
 * valueOf(String). An unmatched code such as 3 falls back to PASS, so unknown input reads as
 * approval.
 */
package io.rong.imkit.model.imenum;

/**
 * 修改群加入用户审核状态
 */

public enum GroupApproveOperation {
    PASS(1),    //通过
    REMOVE(5);  //移除群成员

    private int value;

    GroupApproveOperation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    public static GroupApproveOperation valueOf(int value) {
        for (GroupApproveOperation type : GroupApproveOperation.values()) {
            if (value == type.getValue()) {
                return type;
            }
        }
        return GroupApproveOperation.PASS;
    }
}
