/*
 * Stands in for the IM client SDK (not served): prepares a content type's media. The client runs the handler
 * named by the content's MessageTag: encodeMessage before the message is sent, decodeMessage after a message of
 * that type is received.
 */
package io.rong.message;

import android.content.Context;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public abstract class MessageHandler<T extends MessageContent> {

    private final Context context;

    public MessageHandler(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract void decodeMessage(Message message, T content);

    public abstract void encodeMessage(Message message);
}
