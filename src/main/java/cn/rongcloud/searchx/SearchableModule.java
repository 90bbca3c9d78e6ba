/*
 * Defines what each search source must provide so a search screen can run it, rank its results by
 * priority and show them. A module counts its typed results, creates and binds their view holders
 * and handles clicks on them, while the host merges the rows of several modules into one list.
 */
package cn.rongcloud.searchx;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.search.newSearch.MessageSearchModule;
import cn.rongcloud.searchx.modules.ConversationSearchModule;

import java.util.List;

public interface SearchableModule<ResultItemType> {
  void onInit(SearchManager searchManager, Context context);

  String getCategoryName(Context context);

  int getTotalSearchResultCount(List<ResultItemType> massSearchResult);
  /**
   * By default the list is returned unchanged; a module can override this to drop entries before
   * they are shown.
   */
  default List<?> getFilterAllSearchResult(List<?> list){
    return list;
  }
  int getItemCount(List<ResultItemType> searchResultList);

  boolean enableItemClick(ResultItemType resultItem);

  boolean enableItemLongClick(ResultItemType resultItem);

  void onItemClick(Context context, BackStackManager backStackManager, ResultItemType resultItem);

  void onItemLongClick(Context context, ResultItemType resultItem);

  int getItemViewType(ResultItemType resultItem, int position);

  RecyclerView.ViewHolder onCreateViewHolder(
          ViewGroup parent, int viewType, List payloads);

  void onBindViewHolder(
          RecyclerView.ViewHolder holder, ResultItemType resultItem, boolean partiallyUpdate);

  String getSearchWord();

  String getHint(Context context);

  void cancelSearch();

  void onDeInit();

  void resetOffset();

  void search(String word);

  void changeOffset();

  /**
   * In the merged summary list, modules with a higher value are placed earlier.
   */
  int getPriority();

  int getPageOffset();

  void setAttachTag(long tag);

  long getAttachTag();
  /**
   * Returns true only for conversation or message result wrappers whose isCloudLabel flag is set;
   * null and every other type give false.
   */
  default boolean isCloudSearchLable(Object resultItem) {
    if (resultItem != null) {
      if (resultItem instanceof ConversationSearchModule.ConversationSearchResultWrapper && ((ConversationSearchModule.ConversationSearchResultWrapper) resultItem).isCloudLabel) {
        return true;
      } else if (resultItem instanceof MessageSearchModule.MessageSearchResultWrapper && ((MessageSearchModule.MessageSearchResultWrapper) resultItem).isCloudLabel) {
        return true;
      }
    }
    return false;
  }
}
