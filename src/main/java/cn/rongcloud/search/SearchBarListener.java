package cn.rongcloud.search;

/**
 * Events of a search bar.
 */
public interface SearchBarListener {
    /**
     * The text changed to the non-empty, trimmed keywords (reported after a short pause in typing).
     */
    void onSearchStart(String keywords);

    /**
     * The search key of the soft keyboard was pressed with the trimmed text.
     */
    void onSoftSearchKeyClick(String text);

    /**
     * The text was cleared.
     */
    void onClearButtonClick();
}
