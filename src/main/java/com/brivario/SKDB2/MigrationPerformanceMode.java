/*
 * Maps each migration performance mode to the int that FTSManager.initWithConfig passes to the
 * native layer through getValue.
 */
package com.brivario.SKDB2;

public enum MigrationPerformanceMode {
    CONSERVATIVE(0),
    BALANCED(1),
    AGGRESSIVE(2),
    AUTO(3);
    
    private final int value;
    
    MigrationPerformanceMode(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * Scans the four constants in declaration order; any value outside 0 to 3, such as 4, throws
     * IllegalArgumentException instead of returning null.
     */
    public static MigrationPerformanceMode fromValue(int value) {
        for (MigrationPerformanceMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        throw new IllegalArgumentException("无效的性能模式值: " + value);
    }
}
