package io.rong.imkit.event.uievent;

/** Show this text as a toast. */
public class ToastEvent implements PageEvent {
    private final String message;

    public ToastEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
