/*
 * Binds the shared header of a favorites list row: the selection checkbox, the formatted update
 * time and a "来自:" source line. Subclasses call update first, then add their own content.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.rongcloud.searchx.common.StyledTextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

/**
 * 基础信息布局
 */
public class BaseFeedViewHolder extends BaseViewHolder {

    /**
     * Public so the list code can reach the checkbox directly.
     */
    public CheckBox favoritesCheck;
    protected TextView favoritesTime;
    protected StyledTextView favoritesName;
    public View favoritesLine;

    public BaseFeedViewHolder(Context context, View inflate) {
        super(context, inflate);

        favoritesCheck = inflate.findViewById(R.id.favorites_list_item_checkbox);
        favoritesTime = inflate.findViewById(R.id.favorites_list_item_time);
        favoritesName = inflate.findViewById(R.id.favorites_list_item_name);
        favoritesLine = inflate.findViewById(R.id.favorites_list_item_line);
    }

    @Override
    public void update(UIFavoritesInfo uiFavoritesInfo) {
        // Applies the model's checked state on every bind, since the row may be reused for another
        // item.
        favoritesCheck.setChecked(uiFavoritesInfo.isChecked());

        String timeStr = FavoritesUtils.getFormattingDate(uiFavoritesInfo.getFavoritesInfo().getUpdateDate(), favoritesTime.getContext());
        favoritesTime.setText(timeStr);

        String name = getName(uiFavoritesInfo);

        // The prefix appears only when a source name was resolved. Otherwise the field is cleared
        // so a reused row shows no stale name.
        if (!TextUtils.isEmpty(name)) {
            favoritesName.setText("来自:  " + name);
        } else {
            favoritesName.setText("");
        }

        // Stores a message without content. Subclasses call this first, then replace it with a
        // message that carries the parsed content.
        uiFavoritesInfo.setMessage(renderMessage(uiFavoritesInfo));
    }
}
