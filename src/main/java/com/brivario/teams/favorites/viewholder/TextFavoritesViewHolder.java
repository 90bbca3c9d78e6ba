/*
 * Binds a favorited plain-text entry. The stored content is decoded by FavoritesUtils into a
 * TextMessage, attached to the Message from renderMessage and saved back into the UIFavoritesInfo.
 * Its text is then shown in a StyledTextView.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * 文本收藏ViewHolder
 */
public class TextFavoritesViewHolder extends BaseFeedViewHolder {

    private StyledTextView textView;

    public TextFavoritesViewHolder(Context context, View itemView) {
        super(context, itemView);
        textView = itemView.findViewById(R.id.favorites_item_text_content);
    }

    @Override
    public void update(UIFavoritesInfo info) {
        super.update(info);
        Message message = renderMessage(info);
        // The favorite must decode as a TextMessage; content of any other class fails this cast
        // with ClassCastException. The content string is converted with getBytes(), which uses the
        // platform default charset.
        TextMessage textMessage =
                (TextMessage)
                        FavoritesUtils.renderByteToMessageContent(
                                getContext(),
                                message,
                                info.getFavoritesInfo().getType(),
                                info.getFavoritesInfo().getFavoritesContentInfo().getContent()
                                        .getBytes());
        message.setContent(textMessage);
        info.setMessage(message);
        // The SPANNABLE buffer type lets the StyledTextView add or change spans on the shown text
        // after it is set.
        textView.setText(textMessage.getContent(), TextView.BufferType.SPANNABLE);
    }
}
