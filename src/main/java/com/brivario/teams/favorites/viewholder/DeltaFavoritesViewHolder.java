/*
 * Shows a favorited rich-text message: it parses the stored content into a DeltaContentMessage and
 * shows its digest text under the shared header.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imlib.model.Message;

/**
 * 文字消息
 * 布局：基础信息+文字信息布局
 */
public class DeltaFavoritesViewHolder extends BaseFeedViewHolder {
    private StyledTextView textView;
    public DeltaFavoritesViewHolder(Context context, View inflate) {
        super(context, inflate);
        textView = inflate.findViewById(R.id.favorites_item_delta_content);
    }

    @Override
    public void update(UIFavoritesInfo uiFavoritesInfo) {
        super.update(uiFavoritesInfo);

        Message message = renderMessage(uiFavoritesInfo);
        // The cast assumes this holder is only used for delta-content favorites.
        DeltaContentMessage deltaContentMessage = (DeltaContentMessage) FavoritesUtils.renderByteToMessageContent(getContext(), message, uiFavoritesInfo.getFavoritesInfo().getType(), uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());

        message.setContent(deltaContentMessage);

        // Replaces the content-less message from super.update with one that carries the parsed
        // content.
        uiFavoritesInfo.setMessage(message);

        // SPANNABLE lets the text view keep any spans in the digest.
        textView.setText(deltaContentMessage.getDigest(), TextView.BufferType.SPANNABLE);
    }
}
