/*
 * Base view holder for checkable search-result rows. The constructor looks up the shared row views
 * by id and shows or hides the detail line once. update styles the row by whether it is the last
 * item of its module: the last item gets a bottom-rounded background and no divider, every other
 * item a white background and a visible divider. Subclasses override update to bind their data.
 */
package cn.rongcloud.picker.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.contact.R;
import cn.rongcloud.searchx.common.StyledTextView;
import cn.rongcloud.searchx.viewHolder.BaseSearchResultViewHolder;

public class BaseCheckableResultItemViewHolder<ResultItemType> extends BaseSearchResultViewHolder {

    protected View rootView;
    protected View bottomLine;
    protected ImageView checkBox;
    protected ImageView portrait;
    protected StyledTextView title;
    protected TextView detail;

    public BaseCheckableResultItemViewHolder(View itemView, boolean detailAdaptable) {
        super(itemView);
        // rootView and bottomLine are null-checked in update, so a layout may leave them out.
        // detail is used right away, so the layout must contain rce_detail.
        rootView = itemView.findViewById(R.id.search_result_item_root_view);
        bottomLine = itemView.findViewById(R.id.rce_divider);
        checkBox = itemView.findViewById(R.id.rce_checkbox);
        portrait = itemView.findViewById(R.id.rce_portrait);
        title = itemView.findViewById(R.id.rce_title);
        detail = itemView.findViewById(R.id.rce_detail);
        detail.setVisibility(detailAdaptable? View.VISIBLE : View.GONE);
    }

    /**
     * Only styling happens here. The type parameter is not used, so subclasses bind the item
     * themselves.
     */
    public void update(ResultItemType item) {
        if (rootView != null) {
            if (isLastItemWithModule()) {
                rootView.setBackgroundResource(R.drawable.bg_ffffff_bottom_16);
            } else {
                rootView.setBackgroundColor(rootView.getContext().getColor(R.color.white));
            }
        }
        if (bottomLine != null) {
            bottomLine.setVisibility(isLastItemWithModule()? View.GONE : View.VISIBLE);
        }
    }

}
