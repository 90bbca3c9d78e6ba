/*
 * Binds a favorited location entry. The stored content is decoded into a LocationMessage, attached
 * to the Message from renderMessage and saved into the UIFavoritesInfo. Only its point-of-interest
 * text reaches the row.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;

import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Message;

public class LocationFavoritesViewHolder extends BaseFeedViewHolder {

    private StyledTextView textView;

    public LocationFavoritesViewHolder(Context context, View itemView) {
        super(context, itemView);
        textView = itemView.findViewById(R.id.rce_favorites_item_nearby_name);
    }

    @Override
    public void update(UIFavoritesInfo info) {
        super.update(info);
        Message message = renderMessage(info);
        // The favorite must decode as a LocationMessage; content of any other class fails this
        // cast with ClassCastException.
        LocationMessage locationMessage =
                (LocationMessage)
                        FavoritesUtils.renderByteToMessageContent(
                                getContext(),
                                message,
                                info.getFavoritesInfo().getType(),
                                info.getFavoritesInfo().getFavoritesContentInfo().getContent()
                                        .getBytes());
        message.setContent(locationMessage);
        info.setMessage(message);
        // Only getPoi is displayed. The coordinates and other location fields stay in the stored
        // message for whoever reads info later.
        textView.setText(locationMessage.getPoi());
    }
}
