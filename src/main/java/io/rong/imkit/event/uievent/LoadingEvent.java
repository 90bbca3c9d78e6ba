package io.rong.imkit.event.uievent;

public class LoadingEvent implements PageEvent {
    private boolean show;

    /**
     * show tells receivers whether to display or hide loading.
     */
    public LoadingEvent(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }

}
