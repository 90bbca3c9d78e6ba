/*
 * Collapsible header for starred contacts; a tap asks the listener for the opposite of the
 * expanded state set by the last update.
 */
package cn.rongcloud.contactx.portal.viewHolder;

import android.view.View;

import cn.rongcloud.contactx.portal.OnStarContactCategoryItemClickListener;

public class StarContactCategoryItemViewHolder extends ContactExpandableItemViewHolder<String> {

    private OnStarContactCategoryItemClickListener listener;

    public StarContactCategoryItemViewHolder(View itemView, boolean isExpandable) {
        super(itemView, isExpandable);
    }

    public void setOnStarContactCategoryItemClickListener(OnStarContactCategoryItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void update(String categoryName, boolean isExpanded, boolean isExpandable) {
        // Delegates directly, so the arrow's rotation, its visibility and the row's clickability
        // all follow the base three-argument update.
        super.update(categoryName, isExpanded, isExpandable);
    }

    @Override
    public void onNoDoubleClick(View view) {
        if (listener != null) {
            listener.onStarContactCategoryItemClick(!isExpanded);
        }
    }
}
