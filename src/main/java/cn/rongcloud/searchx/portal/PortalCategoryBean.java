/*
 * Holds one portal search category: the searchable module it stands for, drawable and string
 * resource ids for its icon and label, and a mutable selection flag. GridCategoryAdapter reads the
 * label id and flag when binding rows, and its reset sets the flag so only the first category is
 * selected.
 */
package cn.rongcloud.searchx.portal;

import cn.rongcloud.searchx.SearchableModule;

public class PortalCategoryBean {
    private SearchableModule searchableModule;
    private int drawableResId;
    private int textResId;
    /**
     * Changed in place by the adapter's reset; the adapter keeps no separate selection state, so
     * this flag decides which row is highlighted.
     */
    private boolean isSelected;

    public PortalCategoryBean(SearchableModule module, int drawableResId, int textResId, boolean isSelected) {
        this.searchableModule = module;
        this.drawableResId = drawableResId;
        this.textResId = textResId;
        this.isSelected = isSelected;
    }

    public SearchableModule getSearchableModule() {
        return searchableModule;
    }

    public void setSearchableModule(SearchableModule searchableModule) {
        this.searchableModule = searchableModule;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public void setDrawableResId(int drawableResId) {
        this.drawableResId = drawableResId;
    }

    public int getTextResId() {
        return textResId;
    }

    public void setTextResId(int textResId) {
        this.textResId = textResId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
