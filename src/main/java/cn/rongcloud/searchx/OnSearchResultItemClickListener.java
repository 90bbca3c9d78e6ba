package cn.rongcloud.searchx;

/**
 * A search result row was tapped; set on a module to replace its own click handling.
 */
public interface OnSearchResultItemClickListener<ResultItemType> {
    void onResultItemClick(ResultItemType resultItem);
}
