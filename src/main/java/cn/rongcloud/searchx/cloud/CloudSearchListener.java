package cn.rongcloud.searchx.cloud;

import java.util.List;

/**
 * 搜索中心监听器
 */
public interface CloudSearchListener {

    /**
     * 搜索关键字
     *
     * @param keyword
     */
    void onSearchStart(String keyword);

    /**
     * 关键字模块化搜索完成
     *
     * @param searchableModule 搜索的模块（单模块搜索）
     * @param keyword 搜索的关键字
     * @param result 搜索结果
     */
    void onModuleSearchComplete(CloudSearchableModule searchableModule, String keyword, List<?> result);

    /**
     * 全部模块搜索完毕
     */
    void onAllModulesSearchComplete(String keyword);

    /**
     * 重置搜索
     */
    void onResetSearch();

    /**
     * 模块结果更新
     *
     * @param searchableModule
     */
    void onModuleSearchResultUpdate(CloudSearchableModule searchableModule);

    /**
     * 模块移除item
     *
     * @param searchableModule
     * @param searchResult
     */
    void onModuleSearchResultRemoved(CloudSearchableModule searchableModule, Object searchResult);

    /**
     * 开始子页面搜索
     */
    void onStartSubSearch(CloudSearchableModule searchableModule, CloudSearchableModule subSearchableModule, String keyword);

    /**
     * 本次搜索完毕
     * @param keyword 本次搜索关键字
     */
    void onSearchComplete(String keyword);
}
