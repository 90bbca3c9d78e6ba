/*
 * Stands in for the IM client SDK (not served): the annotation that names a message content type and says how
 * the client keeps it. flag: NONE (not stored), ISPERSISTED (stored), ISCOUNTED (stored and counted as unread),
 * STATUS (a status message, never stored).
 */
package io.rong.imlib;

import io.rong.message.DefaultMessageHandler;
import io.rong.message.MessageHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {

    int NONE = 0;
    int ISPERSISTED = 1;
    int ISCOUNTED = 2;
    int STATUS = 16;

    /** The object name the content travels under, e.g. "RC:TxtMsg". */
    String value();

    int flag() default NONE;

    /** Prepares the content's media before sending and after receiving. */
    Class<? extends MessageHandler> messageHandler() default DefaultMessageHandler.class;
}
