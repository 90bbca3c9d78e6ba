package com.brivario.teams.favorites.widget;

import android.view.View;

/**
 * Callback for a tap on a list item at the given position.
 */
public interface OnItemClickListener {
    /**
     * 列表Item点击监听器。
     * @param view
     * @param position
     */
    void onItemClick(View view, int position);
}
