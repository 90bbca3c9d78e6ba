/*
 * Contract for handlers that apply one incoming Message to the conversation list.
 */
package io.rong.imkit.conversationlist.messagehandler;

import io.rong.imlib.model.Message;

public interface MessageHandler {

    void handleMessage(Message message);
}
