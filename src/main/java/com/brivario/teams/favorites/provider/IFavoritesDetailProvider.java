/*
 * Detail renderer contract: newView creates the layout, bindView fills it from an item of type T,
 * and two callbacks handle taps.
 */
package com.brivario.teams.favorites.provider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 实际消息内容布局
 */
public interface IFavoritesDetailProvider<T> {

    public View newView(Context context, ViewGroup viewGroup);

    public void bindView(View view, T Data);

    public void onItemClick(View view, T data);

    public void onItemLongClick(View view, T data);

}
