/*
 * Search module for favorited rich-text (delta) messages. It supplies one fixed item layout,
 * category and hint strings, a view holder and a single search type string. Its paging, count,
 * offset, search-word and tag overrides do nothing and return 0 or null. The view holder rebuilds
 * the message from the stored favorite bytes and shows its digest, highlighting the keyword match
 * when highlighting is enabled.
 */
package com.brivario.teams.favorites.module;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.viewholder.BaseSearchViewHolder;

import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public class DeltaMessageSearchModule extends FavoritesSimpleSearchModule {
    @Override
    public int getItemViewType(UIFavoritesInfo uiFavoritesInfo, int position) {
        // Every item uses the same layout, whatever its position.
        return R.layout.rce_favorites_item_text_with_delta;
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.favorites_search_text_category);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.favorites_search_text_category_hint);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        // Uses the context field inherited from the superclass.
        return new TextFavoritesSearchViewHolder(context, itemView);
    }

    @Override
    public List<String> getSearchType() {
        // The shared typesList is cleared first so repeated calls do not pile up entries; the same
        // list instance is returned each time.
        typesList.clear();
        typesList.add("SK:RichTextMsg");
        return typesList;
    }

    /**
     * This hook and the overrides below are empty or return 0 or null, so this module keeps no
     * paging or count state of its own.
     */
    @Override
    public void changeOffset() {

    }

    @Override
    public void resetOffset() {

    }

    @Override
    public int getItemCount(List result) {
        return 0;
    }

    @Override
    public int getPageOffset() {
        return 0;
    }

    @Override
    public int getTotalSearchResultCount(List conversations) {
        return 0;
    }

    @Override
    public String getSearchWord() {
        return null;
    }

    @Override
    public long getAttachTag() {
        return 0;
    }

    @Override
    public void setAttachTag(long attachTag) {

    }

    /**
     * Binds one favorite by decoding its stored content and showing the digest text.
     */
    static class TextFavoritesSearchViewHolder extends BaseSearchViewHolder {
        private StyledTextView textView;

        public TextFavoritesSearchViewHolder(Context context, View itemView) {
            super(context, itemView);
            textView = itemView.findViewById(R.id.favorites_item_text_content);
        }

        @Override
        public void update(UIFavoritesInfo info) {
            super.update(info);
            Message message = renderMessage(info);
            // The stored content string is turned into bytes with the platform default charset and
            // decoded according to the favorite's type.
            MessageContent messageContent = FavoritesUtils.renderByteToMessageContent(getContext(), message,
                    info.getFavoritesInfo().getType(),
                    info.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
            // Content that is not a delta message leaves the text view as it was.
            if (messageContent instanceof DeltaContentMessage) {
                DeltaContentMessage deltaContent = (DeltaContentMessage) messageContent;
                message.setContent(deltaContent);
                // The rebuilt message, now holding the decoded content, is stored back on the
                // info.
                info.setMessage(message);

                // The range comes from the inherited keyword and is null when the digest has no
                // match.
                range = SearchUtils.rangeOfKeyword(deltaContent.getDigest(), keyword);
                if (isKeyWordBrightDisplay) {
                    if (range != null) {
                        // The +1 turns the range's inclusive end into the exclusive end passed
                        // here, so a match covering 0 to 1 is styled from 0 to 2.
                        textView.setTextAndStyle(deltaContent.getDigest(), range.getStart(),
                                range.getEnd() + 1);
                    } else {
                        textView.setText(deltaContent.getDigest(), TextView.BufferType.SPANNABLE);
                    }
                } else {
                    // When highlighting is off, the digest is shown plain even if it contains a
                    // match.
                    textView.setText(deltaContent.getDigest(), TextView.BufferType.SPANNABLE);
                }
            }
        }
    }
}
