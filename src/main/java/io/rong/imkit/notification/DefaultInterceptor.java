package io.rong.imkit.notification;

import io.rong.imlib.model.Message;

/** Lets the app shape the notification of a received message. The defaults notify as the kit does. */
public class DefaultInterceptor {

    /** Whether no notification at all is to be shown for the message. */
    public boolean isNotificationIntercepted(Message message) {
        return false;
    }

    /** Whether the message is told even when its conversation is muted or quiet hours are on. */
    public boolean isHighPriorityMessage(Message message) {
        return false;
    }
}
