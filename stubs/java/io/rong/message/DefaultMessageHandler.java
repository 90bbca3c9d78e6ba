/*
 * Stands in for the IM client SDK (not served): the handler of content types that have no media to prepare.
 */
package io.rong.message;

import android.content.Context;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class DefaultMessageHandler extends MessageHandler<MessageContent> {

    public DefaultMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void decodeMessage(Message message, MessageContent content) {
    }

    @Override
    public void encodeMessage(Message message) {
    }
}
