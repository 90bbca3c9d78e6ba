package cn.rongcloud.searchx;

/**
 * A fragment that a searchable screen's search bar drives.
 */
public interface SearchSupportFragment {
    void search(String keyword);

    void resetSearch();

    /**
     * The hint the search bar shows.
     */
    String searchHint();
}
