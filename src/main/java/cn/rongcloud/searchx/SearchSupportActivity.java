/*
 * Lets search screens reconfigure the host activity's action bar title, count and search field.
 */
package cn.rongcloud.searchx;

public interface SearchSupportActivity {
    void updateActionBar(
            boolean showSearchView,
            String title,
            String groupMemberCount,
            String searchText,
            boolean switchSearchHint);
  }
