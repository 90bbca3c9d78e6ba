package com.brivario.teams.favorites.handler;

import android.content.Context;

import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Message;

/**
 * Location messages in favorites. A location holds only coordinates, the place name and the URL of
 * its map picture, which the detail page loads from the network, so nothing is moved into or out of
 * the media folder: the content is stored and restored as it is.
 */
public class LocationMessageHandler extends FavoritesMessageHandler<LocationMessage> {

    public LocationMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void encodeMessage(Message message) {
    }

    @Override
    public void decodeMessage(Message message, LocationMessage content) {
    }
}
