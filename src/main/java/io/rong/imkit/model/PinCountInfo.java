/*
 * Holds one pin count, read and written through getCount and setCount.
 */
package io.rong.imkit.model;

/**
 * 待办数量信息
 */
public class PinCountInfo {
    /**
     * 数量
     */
    private int cnt;

    public PinCountInfo() {

    }

    public int getCount() {
        return cnt;
    }

    public void setCount(int count) {
        this.cnt = count;
    }
}
