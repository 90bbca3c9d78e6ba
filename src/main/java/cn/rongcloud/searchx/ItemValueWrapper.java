/*
 * Holds one row of a grouped search-result list. The constructor sets only the module and the
 * result item, while the package-private flags and texts keep their default false or null until
 * set.
 */
package cn.rongcloud.searchx;

/**
 * 用于封装分组情况下的数据
 */
public class ItemValueWrapper {
    SearchableModule module;
    Object resultItem;
    String categoryText;
    /**
     * 是否是分组
     */
    boolean isCategoryLabel;
    /**
     * 分割底部线条是否显示
     */
    boolean isBottomLine;

    boolean isDivider;

    /**
     * 是否显示查看更多
     */
    boolean isShowMore;

    String showMoreText;

    /**
     * 是否显示最后一条
     */
    boolean isShowLastItem;

    public ItemValueWrapper(SearchableModule module, Object value) {
        this.module = module;
        this.resultItem = value;
    }
}
