/*
 * Binds a favorites row in search results: the formatted update time and the source name. When the
 * model asks for it, the part of the name that matches the search keyword is styled.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.rcelib.utils.SearchUtils;

public class BaseSearchViewHolder extends BaseViewHolder {
    /**
     * Fields hold values from the most recent bind, so they are overwritten on each update.
     */
    protected boolean isKeyWordBrightDisplay;
    protected SearchUtils.Range range;
    protected TextView favoritesTime;
    protected StyledTextView favoritesName;
    protected String keyword;
    protected String name;
    public View favoritesLine;
    public BaseSearchViewHolder(Context context, View inflate) {
        super(context, inflate);

        favoritesTime = inflate.findViewById(R.id.favorites_list_item_time);
        favoritesName = inflate.findViewById(R.id.favorites_list_item_name);
        favoritesLine = inflate.findViewById(R.id.favorites_list_item_line);
    }

    @Override
    public void update(UIFavoritesInfo uiFavoritesInfo) {
        String timeStr = FavoritesUtils.getFormattingDate(uiFavoritesInfo.getFavoritesInfo().getUpdateDate(), favoritesTime.getContext());
        favoritesTime.setText(timeStr);

        name = getName(uiFavoritesInfo);
        keyword = uiFavoritesInfo.getKeyWord();

        isKeyWordBrightDisplay = uiFavoritesInfo.isKeyWordBrightDisplay();
        if (isKeyWordBrightDisplay) {
            // Highlighting happens only in the name. If the keyword isn't found, the plain name is
            // shown.
            range = SearchUtils.rangeOfKeyword(name, keyword);
            if (range != null) {
                // The end is passed as range.getEnd() + 1, so the range's end is treated as
                // inclusive. For example, with start 6 and end 7, characters 6 to 7 are styled.
                favoritesName.setTextAndStyle(name, range.getStart(), range.getEnd() + 1);
            } else {
                favoritesName.setText(name);
            }
        } else {
            favoritesName.setText(name);
        }

        // Stores a message without content for the row, the same way the feed holder does.
        uiFavoritesInfo.setMessage(renderMessage(uiFavoritesInfo));
    }
}
