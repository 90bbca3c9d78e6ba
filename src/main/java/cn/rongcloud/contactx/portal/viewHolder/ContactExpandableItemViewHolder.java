/*
 * Row holder for collapsible headers: it rotates the right arrow to show the expanded or collapsed
 * state and stores that state in isExpanded. Subclasses read isExpanded on click to request the
 * opposite state.
 */
package cn.rongcloud.contactx.portal.viewHolder;

import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.contact.R;

public abstract class ContactExpandableItemViewHolder<T> extends ContactBaseItemViewHolder<T>{

    protected ImageView portrait;
    protected ImageView indicator;
    protected boolean isExpanded;

    public ContactExpandableItemViewHolder(View itemView, boolean isExpandable) {
        super(itemView);
        portrait = itemView.findViewById(R.id.rce_portrait);
        indicator = itemView.findViewById(R.id.img_right_arrow);
        // Non-expandable rows lose the arrow and stop taking clicks from creation on; only the
        // three-argument update can turn them back on.
        if (!isExpandable) {
            indicator.setVisibility(View.GONE);
            itemView.setClickable(false);
        }
    }

    public void update(T model, boolean isExpanded) {
        this.isExpanded = isExpanded;
        if (isExpanded) {
            // rotation sets an absolute angle, so binding the same state again leaves the arrow
            // where it is: -90 when expanded, 90 when collapsed, over 1000 ms.
            indicator.animate().setDuration(1000).rotation(-90).start();
        } else {
            indicator.animate().setDuration(1000).rotation(90).start();
        }
    }

    public void update(T model, boolean isExpanded, boolean isExpandable) {
        this.isExpanded = isExpanded;
        if (isExpanded) {
            indicator.animate().setDuration(1000).rotation(-90).start();
        } else {
            indicator.animate().setDuration(1000).rotation(90).start();
        }
        // Both branches are set because a recycled holder may still carry the other state from a
        // previous row.
        if (!isExpandable) {
            indicator.setVisibility(View.GONE);
            itemView.setClickable(false);
        }else {
            indicator.setVisibility(View.VISIBLE);
            itemView.setClickable(true);
        }
    }

    @Override
    public void update(T model, String category) {
    }
}
