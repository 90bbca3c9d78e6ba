/*
 * Favorites handler for DeltaContentMessage. encodeMessage casts the content to that type but
 * changes nothing, and decodeMessage is empty, so the message is left as it is.
 */
package com.brivario.teams.favorites.handler;

import android.content.Context;

import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imlib.model.Message;

public class DeltaMessageHandler extends FavoritesMessageHandler<DeltaContentMessage> {
    private static final String TAG = "DeltaMessageHandler";

    public DeltaMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void encodeMessage(Message message) {
        DeltaContentMessage deltaContentMessage = (DeltaContentMessage) message.getContent();
    }

    @Override
    public void decodeMessage(Message message, DeltaContentMessage messageContent) {

    }
}
