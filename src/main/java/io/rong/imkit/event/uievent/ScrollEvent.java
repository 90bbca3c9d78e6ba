package io.rong.imkit.event.uievent;

/** Scroll the list to this position. */
public class ScrollEvent implements PageEvent {
    private final int position;

    public ScrollEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
