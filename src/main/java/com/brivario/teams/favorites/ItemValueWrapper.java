/*
 * Pairs a favorite result with its searchable module as two public fields.
 */
package com.brivario.teams.favorites;

import cn.rongcloud.searchx.SearchableModule;

public class ItemValueWrapper {
    public SearchableModule module;
    public UIFavoritesInfo resultItem;

    public ItemValueWrapper(SearchableModule module, UIFavoritesInfo resultItem) {
        this.module = module;
        this.resultItem = resultItem;
    }
}
