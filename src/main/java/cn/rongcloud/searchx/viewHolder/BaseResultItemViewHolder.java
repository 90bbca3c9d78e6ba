/*
 * Base for a single search result row, with a generic item type. The constructor looks up optional
 * child views by id. update() only applies the shared row styling: the background depends on
 * whether the holder is flagged as its module's last row, and the divider is hidden.
 */
package cn.rongcloud.searchx.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.rongcloud.contact.R;
import cn.rongcloud.searchx.common.StyledTextView;

public abstract class BaseResultItemViewHolder<ResultItemType>
        extends BaseSearchResultViewHolder {

    protected View searchResultItemRootView;
    protected View bottomLine; // 分割线 View
    protected ImageView portrait;
    protected StyledTextView title;
    protected TextView detail;

    /**
     * Every lookup may return null when a layout lacks that id, so each later use of these views
     * is null-checked.
     */
    public BaseResultItemViewHolder(@NonNull View view, boolean isShowDetailView) {
        super(view);
        searchResultItemRootView = view.findViewById(R.id.search_result_item_root_view);
        bottomLine = view.findViewById(R.id.rce_divider); // 分割线 View
        portrait = view.findViewById(R.id.rce_portrait);
        title = view.findViewById(R.id.rce_title);
        detail = view.findViewById(R.id.rce_detail);
        if (detail != null) {
            detail.setVisibility(isShowDetailView ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the flag set through setLastItemWithModule, so the adapter must set that flag before
     * calling update. The flag only changes the background, and the divider is hidden for every
     * row either way.
     */
    public void update(ResultItemType resultItem) {
        if (searchResultItemRootView != null) {
            if (isLastItemWithModule()) {
                // The last row of a module gets a drawable background, while every other row is
                // reset to plain white so a recycled holder loses the drawable.
                searchResultItemRootView.setBackgroundResource(R.drawable.bg_ffffff_bottom_16);
            } else {
                searchResultItemRootView.setBackgroundColor(
                        searchResultItemRootView.getContext().getColor(R.color.white));
            }
        }
        if (bottomLine != null) {
            bottomLine.setVisibility(View.GONE); // 分割线隐藏
        }
    }
}
