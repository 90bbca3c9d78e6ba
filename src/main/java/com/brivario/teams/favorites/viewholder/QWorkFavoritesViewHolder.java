/*
 * Binds a favorited QWork session entry. The stored content is decoded first. Only when it is a
 * QWorkSessionMessage is it attached to the Message from renderMessage, saved into the
 * UIFavoritesInfo and summarised through conversationDigest in the text view.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class QWorkFavoritesViewHolder extends BaseFeedViewHolder {

    private final StyledTextView textView;

    public QWorkFavoritesViewHolder(Context context, View itemView) {
        super(context, itemView);
        textView = itemView.findViewById(R.id.favorites_item_text_content);
    }

    @Override
    public void update(UIFavoritesInfo info) {
        super.update(info);
        Message message = renderMessage(info);
        MessageContent content =
                FavoritesUtils.renderByteToMessageContent(
                        getContext(),
                        message,
                        info.getFavoritesInfo().getType(),
                        info.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
        // This holder checks the type instead of casting. Unexpected content therefore returns
        // early without setting info's message and without writing the text view, rather than
        // throwing.
        if (!(content instanceof QWorkSessionMessage)) {
            return;
        }
        QWorkSessionMessage qWork = (QWorkSessionMessage) content;
        message.setContent(qWork);
        info.setMessage(message);
        // The digest is built with the context and set with the SPANNABLE buffer type, so any
        // spans it carries are kept and the text can be edited in place later.
        textView.setText(qWork.conversationDigest(getContext()), TextView.BufferType.SPANNABLE);
    }
}
