/*
 * View holder for a divider row that binds no data, so update ignores both of its arguments.
 */
package cn.rongcloud.contactx.common.viewHolder;

import android.view.View;

public class DividerItemViewHolder extends BaseItemViewHolder<Object> {

    public DividerItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void update(Object o, String highlight) {
        // no op here
    }
}
