/*
 * Binds a favorited rich-content entry, a card with an image and a title. The stored content is
 * decoded into a RichContentMessage, attached to the Message from renderMessage and saved into the
 * UIFavoritesInfo. The card image is then loaded by URL through GlideKitImageEngine and the title
 * is shown.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;

public class RichContentFavoritesViewHolder extends BaseFeedViewHolder {

    private ImageView img;
    private StyledTextView title;

    public RichContentFavoritesViewHolder(Context context, View itemView) {
        super(context, itemView);
        img = itemView.findViewById(R.id.rce_favorites_rich_content_img);
        title = itemView.findViewById(R.id.rce_favorites_rich_content_title);
    }

    @Override
    public void update(UIFavoritesInfo info) {
        super.update(info);
        Message message = renderMessage(info);
        // The favorite must decode as a RichContentMessage; content of any other class fails this
        // cast with ClassCastException.
        RichContentMessage richContentMessage =
                (RichContentMessage)
                        FavoritesUtils.renderByteToMessageContent(
                                getContext(),
                                message,
                                info.getFavoritesInfo().getType(),
                                info.getFavoritesInfo().getFavoritesContentInfo().getContent()
                                        .getBytes());
        message.setContent(richContentMessage);
        info.setMessage(message);
        // The image is loaded directly from getImgUrl as returned. There is no thumbnail choice or
        // isolation check here, unlike the image and short-video holders.
        GlideKitImageEngine.getInstance()
                .loadImage(img.getContext(), richContentMessage.getImgUrl(), img);
        title.setText(richContentMessage.getTitle());
    }
}
