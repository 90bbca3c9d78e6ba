package cn.rongcloud.common.net;

/**
 * Codes the Retrofit adapters report themselves, besides the servers' business codes.
 */
public enum ErrorCode {
    /**
     * No answer, or an answer without a body (same value as RceErrorCode.NETWORK_ERROR).
     */
    NETWORK_ERROR(40000);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
