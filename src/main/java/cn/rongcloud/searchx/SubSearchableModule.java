package cn.rongcloud.searchx;

/**
 * A module searched on its own page, opened from a result of another module; the page shows
 * getTitle in place of the search box.
 */
public interface SubSearchableModule<ResultItemType> extends SearchableModule<ResultItemType> {
    String getTitle();
}
