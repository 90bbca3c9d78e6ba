package cn.rongcloud.rce.kit.ai.remind;

/**
 * 提醒阶段。
 */
public enum RemindPhase {
    /** 会前 */
    BEFORE,
    /** 会中 */
    DURING
}
