/*
 * Page event holding a time value, a change flag and a position. It has getters but no setters, so
 * the values are fixed once it is built.
 */
package io.rong.imkit.event.uievent;

public class BgColorEvent implements PageEvent{
    private long indexTime;

    private boolean isChange;

    private int position;

    /**
     * The position stays 0 when this constructor is used.
     */
    public BgColorEvent(long index, boolean isChange) {
        this.indexTime = index;
        this.isChange = isChange;
    }

    public BgColorEvent(long index, int position, boolean isChange) {
        this.indexTime = index;
        this.isChange = isChange;
        this.position = position;
    }

    public long getIndexTime() {
        return indexTime;
    }

    public boolean isChange() {
        return isChange;
    }

    public int getPosition() {
        return position;
    }
}
