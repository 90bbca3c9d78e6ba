package com.brivario.teams.favorites.widget;

import android.view.View;

/**
 * Callback for a long press on a list item at the given position.
 */
public interface OnItemLongClickListener {
    /**
     * 列表Item长按监听器。
     * @param view
     * @param position
     */
    void onItemLongClick(View view, int position);
}
