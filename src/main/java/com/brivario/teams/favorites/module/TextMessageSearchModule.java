/*
 * Covers plain text ("RC:TxtMsg") and "SK:QWorkSession" favorites in one text search category with
 * a single row layout. The view holder decodes each favorite's stored content and takes the
 * displayed string from TextMessage.getContent or from QWorkSessionMessage.conversationDigest. It
 * then shows that string in a StyledTextView, highlighting the keyword when enabled. The offset,
 * count and attach-tag methods return fixed values or do nothing.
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

import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.List;

public class TextMessageSearchModule extends FavoritesSimpleSearchModule {

    @Override
    public void changeOffset() {

    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.favorites_search_text_category_hint);
    }

    @Override
    public int getItemViewType(UIFavoritesInfo info, int position) {
        return R.layout.rce_favorites_item_text;
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.favorites_search_text_category);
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
        return new TextFavoritesSearchViewHolder(context, view);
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
        // Clears the shared typesList before adding, so each call returns the two types once each.
        typesList.clear();
        typesList.add("RC:TxtMsg");
        typesList.add("SK:QWorkSession");
        return typesList;
    }

    /**
     * Row holder shared by both text types. It keeps only a StyledTextView, which takes styled
     * ranges for highlighting.
     */
    class TextFavoritesSearchViewHolder extends BaseSearchViewHolder {

        private StyledTextView textView;

        public TextFavoritesSearchViewHolder(Context context, View itemView) {
            super(context, itemView);
            textView = itemView.findViewById(R.id.favorites_item_text_content);
        }

        @Override
        public void update(UIFavoritesInfo data) {
            super.update(data);
            Message message = renderMessage(data);
            // The result is checked with instanceof rather than cast, because this category mixes
            // two content types.
            MessageContent messageContent = FavoritesUtils.renderByteToMessageContent(getContext(), message, data.getFavoritesInfo().getType(), data.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
            String content = null;
            if(messageContent instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) messageContent;
                content = textMessage.getContent();
            }else if(messageContent instanceof QWorkSessionMessage){
                QWorkSessionMessage sessionMessage = (QWorkSessionMessage) messageContent;
                content = sessionMessage.conversationDigest(getContext());
            }
            // When the content is neither type, or yields a null string, nothing is bound. The
            // data item gets no Message and the text view keeps whatever it showed before.
            if(content != null){
                message.setContent(messageContent);
                data.setMessage(message);
                //设置高亮
                range = SearchUtils.rangeOfKeyword(content, keyword);
                // The range is computed before the highlight flag is checked. A match from start 0
                // to end 3 is styled with bounds 0 and 4, and a missing match shows the whole
                // string unstyled. Plain text is set as SPANNABLE, so the view keeps a Spannable
                // buffer in every branch.
                if (isKeyWordBrightDisplay) {
                    if (range != null) {
                        textView.setTextAndStyle(content, range.getStart(), range.getEnd() + 1);
                    } else {
                        textView.setText(content, TextView.BufferType.SPANNABLE);
                    }
                }else {
                    textView.setText(content, TextView.BufferType.SPANNABLE);
                }

            }


        }

    }
}
