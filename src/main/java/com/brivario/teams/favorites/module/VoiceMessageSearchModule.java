/*
 * Lists favorited voice messages ("RC:VcMsg") in their own search category with one row layout.
 * Each row's holder decodes the stored favorite content into a VoiceMessage, attaches it to the
 * item's Message and prints its duration through a format string resource. There is no keyword
 * highlighting. The offset, count and attach-tag methods return fixed values or do nothing.
 */
package com.brivario.teams.favorites.module;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.viewholder.BaseSearchViewHolder;

import io.rong.imlib.model.Message;
import io.rong.message.VoiceMessage;

import java.util.List;

public class VoiceMessageSearchModule extends FavoritesSimpleSearchModule {

    @Override
    public void changeOffset() {

    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.favorites_search_voice_category_hint);
    }

    @Override
    public int getItemViewType(UIFavoritesInfo info, int position) {
        return R.layout.rce_favorites_item_voice;
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.favorites_search_voice_category);
    }

    @Override
    public int getPageOffset() {
        return 0;
    }

    @Override
    public void resetOffset() {

    }

    @Override
    public String getSearchWord() {
        return null;
    }

    @Override
    public int getTotalSearchResultCount(List list) {
        return 0;
    }

    @Override
    public int getItemCount(List list) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new VoiceFavoritesSearchViewHolder(context, view);
    }

    @Override
    public long getAttachTag() {
        return 0;
    }

    @Override
    public void setAttachTag(long attachTag) {

    }

    @Override
    public List<String> getSearchType() {
        // Clears the shared typesList before adding, so only the voice type is returned.
        typesList.clear();
        typesList.add("RC:VcMsg");
        return typesList;
    }

    class VoiceFavoritesSearchViewHolder extends BaseSearchViewHolder {
        private TextView textView;

        public VoiceFavoritesSearchViewHolder(Context context, View itemView) {
            super(context, itemView);
            this.textView = (TextView)itemView.findViewById(R.id.favorites_item_voice_time);
        }

        @Override
        public void update(UIFavoritesInfo data) {
            super.update(data);
            Message message = renderMessage(data);
            // The cast expects the decoded content to be a VoiceMessage; any other decoded type
            // throws a ClassCastException.
            VoiceMessage voiceMessage = (VoiceMessage)FavoritesUtils.renderByteToMessageContent(getContext(), message, data.getFavoritesInfo().getType(), data.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
            // Setting the content and storing the Message on the data item lets code that holds
            // this item read the decoded voice message.
            message.setContent(voiceMessage);
            data.setMessage(message);
            // The int from getDuration is passed to String.format with the favorites_voice_time
            // resource as the pattern, so that pattern must accept an integer argument, such as a
            // %d placeholder.
            this.textView.setText(String.format(getContext().getString(R.string.favorites_voice_time), voiceMessage.getDuration()));
        }
    }
}
