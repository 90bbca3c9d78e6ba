/*
 * Listener with empty callbacks, so a subclass overrides only the ones it needs.
 */
package cn.rongcloud.search;

public class SearchBarAdapter implements SearchBarListener {
    @Override
    public void onSoftSearchKeyClick(String text) {
    }

    @Override
    public void onClearButtonClick() {
    }

    @Override
    public void onSearchStart(String keywords) {
    }
}
