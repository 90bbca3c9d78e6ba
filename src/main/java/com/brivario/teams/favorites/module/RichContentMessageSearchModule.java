/*
 * Lets the favorites search show rich-content messages of type "RC:ImgTextMsg". The module gives
 * the category label and hint from string resources, uses one item layout for every entry, and
 * builds a RichContentFavoritesSearchViewHolder for each row view. The holder decodes the stored
 * favorite content into a RichContentMessage, attaches it to a Message kept on the data item,
 * loads the image into the row and sets the title, highlighting the keyword when enabled. The
 * offset, word, count and attach-tag methods return fixed 0 or null values or do nothing.
 */
package com.brivario.teams.favorites.module;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.viewholder.BaseSearchViewHolder;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;

import java.util.List;

public class RichContentMessageSearchModule extends FavoritesSimpleSearchModule {

    @Override
    public void changeOffset() {

    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.favorites_search_hyperlink_category_hint);
    }

    @Override
    public int getItemViewType(UIFavoritesInfo info, int position) {
        return R.layout.rce_favorites_item_rich_content;
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.favorites_search_hyperlink_category);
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
        return new RichContentFavoritesSearchViewHolder(context, view);
    }

    @Override
    public long getAttachTag() {
        return 0;
    }

    @Override
    public void setAttachTag(long attachTag) {

    }

    /**
     * Clears the inherited typesList before adding, so repeated calls return the same list with
     * one entry instead of piling up duplicates.
     */
    @Override
    public List<String> getSearchType() {
        typesList.clear();
        typesList.add("RC:ImgTextMsg");
        return typesList;
    }

    class RichContentFavoritesSearchViewHolder extends BaseSearchViewHolder {

        private ImageView img;

        private StyledTextView title;

        public RichContentFavoritesSearchViewHolder(Context context, View itemView) {
            super(context, itemView);
            img = itemView.findViewById(R.id.rce_favorites_rich_content_img);
            title = itemView.findViewById(R.id.rce_favorites_rich_content_title);
        }

        @Override
        public void update(UIFavoritesInfo data) {
            super.update(data);
            Message message = renderMessage(data);
            // The stored content string is turned into bytes with getBytes(), which uses the
            // platform default charset, and the cast requires those bytes to decode to a
            // RichContentMessage.
            RichContentMessage richContentMessage = (RichContentMessage) FavoritesUtils.renderByteToMessageContent(getContext(), message, data.getFavoritesInfo().getType(), data.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
            message.setContent(richContentMessage);
            data.setMessage(message);
            GlideKitImageEngine.getInstance().loadImage(img.getContext(), richContentMessage.getImgUrl(), img);
            if(isKeyWordBrightDisplay){
                // Highlighting runs only when isKeyWordBrightDisplay is set. The end passed on is
                // the range end plus one, so a match reported as start 2, end 4 is styled with
                // bounds 2 and 5. A null range falls back to the plain title.
                range = SearchUtils.rangeOfKeyword(richContentMessage.getTitle(), keyword);
                if (range != null) {
                    title.setTextAndStyle(richContentMessage.getTitle(), range.getStart(), range.getEnd() + 1);
                } else {
                    title.setText(richContentMessage.getTitle());
                }
            }else {
                title.setText(richContentMessage.getTitle());
            }

        }

    }
}
