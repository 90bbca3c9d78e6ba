/*
 * Stands in for the IM client SDK (not served): the base of the small grey-line notices shown in a conversation
 * (recall notice, information notice).
 */
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public abstract class NotificationMessage extends MessageContent {
}
