/*
 * Search category for favorited locations. It requests only the location type, inflates the
 * location row layout and binds each result. The row holder decodes the stored content into a
 * LocationMessage, stores it on the favorite's message for the base class's tap and forward
 * handling, and shows the POI text with the keyword highlighted. The count, paging, attach-tag and
 * search-word methods return fixed zero or null values.
 */
package com.brivario.teams.favorites.module;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.viewholder.BaseSearchViewHolder;

import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Message;

import java.util.List;

public class LocationMessageSearchModule extends FavoritesSimpleSearchModule {

    /**
     * An inner class, so each holder keeps a reference to its enclosing module. The context still
     * comes through the constructor.
     */
    class LocationFavoritesSearchViewHolder extends BaseSearchViewHolder {
        private StyledTextView textView;

        public LocationFavoritesSearchViewHolder(Context context, View itemView) {
            super(context, itemView);
            textView = (StyledTextView) itemView.findViewById(R.id.rce_favorites_item_nearby_name);
        }

        @Override
        public void update(UIFavoritesInfo data) {
            super.update(data);
            Message message = renderMessage(data);
            // The cast assumes only location favorites reach this holder, as getSearchType
            // requests.
            LocationMessage locationMessage = (LocationMessage) FavoritesUtils.renderByteToMessageContent(getContext(), message, data.getFavoritesInfo().getType(), data.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
            message.setContent(locationMessage);
            // The base class's onItemClick and forward dialog rely on this message being set
            // before any tap.
            data.setMessage(message);
            if (isKeyWordBrightDisplay){
                // Highlights only when the keyword is found in the POI. The end index is passed
                // plus one, as in the file row, so a range of 0 to 2 becomes the styled span 0 to
                // 3.
                range = SearchUtils.rangeOfKeyword(locationMessage.getPoi(), keyword);
                if (range != null){
                    textView.setTextAndStyle(locationMessage.getPoi(), range.getStart(), range.getEnd() + 1);
                }else {
                    textView.setText(locationMessage.getPoi());
                }
            }else {
                textView.setText(locationMessage.getPoi());
            }
        }
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.favorites_search_location_category_hint);
    }

    @Override
    public int getItemViewType(UIFavoritesInfo data, int position) {
        // Returned as the view type and inflated directly by the base class's onCreateViewHolder.
        return R.layout.rce_favorites_item_location;
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.favorites_search_location_category);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new LocationMessageSearchModule.LocationFavoritesSearchViewHolder(context, itemView);
    }

    @Override
    public List<String> getSearchType() {
        // Refills the shared list with the single location type before each search.
        typesList.clear();
        typesList.add("RC:LBSMsg");
        return typesList;
    }

    @Override
    public int getTotalSearchResultCount(List allSearchResult) {
        return 0;
    }

    @Override
    public int getItemCount(List moduleSearchResult) {
        return 0;
    }

    @Override
    public int getPageOffset() {
        return 0;
    }

    @Override
    public void resetOffset() {

    }

    @Override
    public void changeOffset() {

    }

    @Override
    public long getAttachTag() {
        return 0;
    }

    @Override
    public void setAttachTag(long attachTag) {

    }

    @Override
    public String getSearchWord() {
        return null;
    }
}
