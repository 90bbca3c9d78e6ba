/*
 * Result codes and a factory for the two-key map that the recording feature returns to web
 * callers. 0 means success, and the 400xx values name specific failures.
 */
package com.brivario.microapplication.nodependency;

import java.util.HashMap;
import java.util.Map;

/**
 * Ai灵记纪 统一 result.bizCode 取值。
 */
public final class AiMinutesBizResult {

    public static final int BIZ_OK = 0;
    public static final int BIZ_ALREADY_RECORDING = 40001;
    public static final int BIZ_NO_RECORD = 40002;
    public static final int BIZ_TASK_MISMATCH = 40003;
    public static final int BIZ_BUSY = 40004;
    public static final int BIZ_NO_MIC_PERMISSION = 40005;
    public static final int BIZ_INVALID_URL = 40006;
    public static final int BIZ_IN_CALL = 40007;
    public static final int BIZ_NO_DISPLAY_OVER_OTHER_APP = 40008;
    public static final int BIZ_NET_WORK_ERROR = 40009;
    public static final int BIZ_GUIDE_SET_BACKGROUND_EXIT_DIALOG = 40010;
    public static final int BIZ_INTERNAL = 40099;

    private AiMinutesBizResult() {
    }

    /**
     * Builds {"bizCode": code, "msg": message}, turning a null message into "". For example,
     * of(BIZ_BUSY, null) gives bizCode 40004 and msg "".
     */
    public static Map<String, Object> of(int bizCode, String message) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("bizCode", bizCode);
        result.put("msg", message == null ? "" : message);
        return result;
    }

    /**
     * Shorthand for success: bizCode 0 with an empty msg.
     */
    public static Map<String, Object> ok() {
        return of(BIZ_OK, "");
    }
}
