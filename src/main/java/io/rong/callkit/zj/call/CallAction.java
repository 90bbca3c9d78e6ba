/*
 * Lists the call actions, each holding a string equal to its constant name, and maps such a string
 * back to its action, falling back to the idle action when none matches.
 */
package io.rong.callkit.zj.call;

/**
 * 方法入口
 */
public enum CallAction {

    ACTION_IDLE("ACTION_IDLE"),//空闲状态
    ACTION_OUTGOING_CALL("ACTION_OUTGOING_CALL"),//呼出
    ACTION_INCOMING_CALL("ACTION_INCOMING_CALL"),//呼入
    ACTION_ACCEPT_CALL("ACTION_ACCEPT_CALL"),//接听
    ACTION_ADD_MEMBER("ACTION_ADD_MEMBER");//增加成员进通话

    String value;

    public String getValue() {
        return value;
    }

    CallAction(String value) {
        this.value = value;
    }

    public static CallAction getValueOf(String value) {
        for (CallAction obj : CallAction.values()) {
            // The argument must be non-null, because equals is called on it rather than on the
            // constant.
            if (value.equals(obj.value))
                return obj;
        }
        return CallAction.ACTION_IDLE;
    }
}
