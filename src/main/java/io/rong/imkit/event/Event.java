package io.rong.imkit.event;

import io.rong.imkit.event.uievent.PageEvent;

/** Page events of the security password screens. */
public class Event {

    private Event() {
    }

    /** Whether a security password was set. */
    public static class SaftyPwdSetEvent implements PageEvent {
        public final boolean success;

        public SaftyPwdSetEvent(boolean success) {
            this.success = success;
        }
    }

    /** The result of checking the security password; isStartFinger: fingerprint login is to start. */
    public static class SaftyPwdVerifyEvent implements PageEvent {
        public final boolean success;
        public final boolean isStartFinger;

        public SaftyPwdVerifyEvent(boolean success, boolean isStartFinger) {
            this.success = success;
            this.isStartFinger = isStartFinger;
        }
    }
}
