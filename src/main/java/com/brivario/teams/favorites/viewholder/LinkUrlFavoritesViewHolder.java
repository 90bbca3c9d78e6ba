/*
 * Binds a favorited link entry. The stored content is decoded by FavoritesUtils into an
 * OGUrlParserContentMessage, attached to the Message from renderMessage and saved back into the
 * UIFavoritesInfo. Its content text is then shown in the single link TextView.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imlib.model.Message;

public class LinkUrlFavoritesViewHolder extends BaseFeedViewHolder {

    private TextView tvLinkUrl;

    public LinkUrlFavoritesViewHolder(Context context, View itemView) {
        super(context, itemView);
        tvLinkUrl = itemView.findViewById(R.id.rc_link);
    }

    @Override
    public void update(UIFavoritesInfo info) {
        super.update(info);
        Message message = renderMessage(info);
        // The favorite must decode as an OGUrlParserContentMessage; content of any other class
        // fails this cast with ClassCastException.
        OGUrlParserContentMessage contentMessage =
                (OGUrlParserContentMessage)
                        FavoritesUtils.renderByteToMessageContent(
                                getContext(),
                                message,
                                info.getFavoritesInfo().getType(),
                                info.getFavoritesInfo().getFavoritesContentInfo().getContent()
                                        .getBytes());
        message.setContent(contentMessage);
        info.setMessage(message);
        // The content string is set as plain text, with no emoticon or span processing, unlike the
        // quoted-link preview in the reference holder.
        tvLinkUrl.setText(contentMessage.getContent());
    }
}
