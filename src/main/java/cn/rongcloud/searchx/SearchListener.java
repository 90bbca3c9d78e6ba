package cn.rongcloud.searchx;

import java.util.List;

/**
 * Told how a search run by SearchManager goes, module by module.
 */
public interface SearchListener {

    /**
     * A search for keyword begins.
     */
    void onSearchStart(String keyword);

    /**
     * One module finished searching keyword with result.
     */
    void onModuleSearchComplete(SearchableModule searchableModule, String keyword, List<?> result);

    /**
     * Every module has finished searching keyword.
     */
    void onAllModulesSearchComplete(String keyword);

    /**
     * The search was cleared.
     */
    void onResetSearch();

    /**
     * A module's results changed after it completed.
     */
    void onModuleSearchResultUpdate(SearchableModule searchableModule);

    /**
     * A module dropped searchResult from its results.
     */
    void onModuleSearchResultRemoved(SearchableModule searchableModule, Object searchResult);

    /**
     * A result of searchableModule opens a search of subSearchableModule for keyword.
     */
    void onStartSubSearch(SearchableModule searchableModule, SearchableModule subSearchableModule, String keyword);

    /**
     * The search for keyword is over.
     */
    void onSearchComplete(String keyword);
}
