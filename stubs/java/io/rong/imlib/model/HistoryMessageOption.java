/*
 * Stands in for the IM client SDK (not served): how to page through a conversation's history: from a time,
 * how many, and which way.
 */
package io.rong.imlib.model;

public class HistoryMessageOption {

    public enum PullOrder {
        /** Older than the time, newest first. */
        DESCEND,
        /** Newer than the time, oldest first. */
        ASCEND
    }

    private long dataTime;
    private int count = 20;
    private PullOrder order = PullOrder.DESCEND;

    public HistoryMessageOption() {
    }

    public long getDataTime() {
        return dataTime;
    }

    public void setDataTime(long dataTime) {
        this.dataTime = dataTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public PullOrder getOrder() {
        return order;
    }

    public void setOrder(PullOrder order) {
        this.order = order;
    }
}
