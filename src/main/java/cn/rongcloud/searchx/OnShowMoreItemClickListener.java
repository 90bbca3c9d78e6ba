/*
 * Callbacks for a show-more row click, given the module to search, and for root background
 * changes.
 */
package cn.rongcloud.searchx;

/**
 * 查看更多item的监听
 * 1、调用search的模块对象
 * 2、回到根布局
 */
public interface OnShowMoreItemClickListener {
    void onShowMoreItemClick(SearchableModule searchableModule);
    void onShowRootViewBackGround(boolean isFromShowMore);
}
