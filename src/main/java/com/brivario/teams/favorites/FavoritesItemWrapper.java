/*
 * Pairs a favorite item with an integer view type. Both values are set at construction and can be
 * replaced through setters.
 */
package com.brivario.teams.favorites;

public class FavoritesItemWrapper {

    private int viewType;

    private UIFavoritesInfo itemValue;

    public FavoritesItemWrapper(int viewType,UIFavoritesInfo itemValue){
        this.viewType = viewType;
        this.itemValue = itemValue;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public UIFavoritesInfo getItemValue() {
        return itemValue;
    }

    public void setItemValue(UIFavoritesInfo itemValue) {
        this.itemValue = itemValue;
    }
}
