/*
 * Binds a favorited voice entry. The stored content is decoded into a VoiceMessage, attached to
 * the Message from renderMessage and saved into the UIFavoritesInfo. Only the clip's duration is
 * shown, formatted through a string resource.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imlib.model.Message;
import io.rong.message.VoiceMessage;

/**
 * 语音收藏ViewHolder
 */
public class VoiceFavoritesViewHolder extends BaseFeedViewHolder {

    private TextView textView;

    public VoiceFavoritesViewHolder(Context context, View itemView) {
        super(context, itemView);
        textView = itemView.findViewById(R.id.favorites_item_voice_time);
    }

    @Override
    public void update(UIFavoritesInfo info) {
        super.update(info);
        Message message = renderMessage(info);
        // The favorite must decode as a VoiceMessage; content of any other class fails this cast
        // with ClassCastException.
        VoiceMessage voiceMessage =
                (VoiceMessage)
                        FavoritesUtils.renderByteToMessageContent(
                                getContext(),
                                message,
                                info.getFavoritesInfo().getType(),
                                info.getFavoritesInfo().getFavoritesContentInfo().getContent()
                                        .getBytes());
        message.setContent(voiceMessage);
        info.setMessage(message);
        // The duration is inserted into the favorites_voice_time resource with String.format. That
        // resource's format specifier must match the duration value's type, or String.format
        // throws an IllegalFormatException at bind time.
        textView.setText(String.format(getContext().getString(R.string.favorites_voice_time),voiceMessage.getDuration()));
    }
}
