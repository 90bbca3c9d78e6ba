/*
 * Maps each way a call can end to a fixed string code and back, so a received code can be turned
 * into a constant with getValueOf.
 */
package io.rong.callkit.zj;

/**
 * 通话结束的方式
 */
public enum CallDisconnectedReason {
    /**
     * 拒绝
     */
    REFUSE("Refuse"),
    /**
     * 挂断
     */
    HANGUP("HangUp"),
    /**
     * 忙线
     */
    BUSY("Busy"),
    /**
     * 取消
     */
    CANCEL("Cancel"),
    /**
     * 超时
     */
    TIMEOUT("Timeout"),
    /**
     * 网络出现错误
     */
    NETWORK_ERROR("Network");
    private String value;

    CallDisconnectedReason(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares each constant's code with equals in declaration order. An unknown code or null
     * matches nothing and yields HANGUP rather than an error.
     */
    public static CallDisconnectedReason getValueOf(String value) {
        CallDisconnectedReason[] reasons = values();
        int count = reasons.length;

        for(int i = 0; i < count; ++i) {
            CallDisconnectedReason s = reasons[i];
            if (s.getValue().equals(value)) {
                return s;
            }
        }

        return HANGUP;
    }
}
