/*
 * View holder that shows a category label string in one text view. The highlight argument is
 * ignored, so the label is always drawn as given.
 */
package cn.rongcloud.contactx.common.viewHolder;

import android.view.View;
import android.widget.TextView;

import cn.rongcloud.contact.R;

public class CategoryLabelItemViewHolder extends BaseItemViewHolder<String> {

    private TextView textView;

    public CategoryLabelItemViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.tv_category_name);
    }

    @Override
    public void update(String label, String highlight) {
        textView.setText(label);
    }
}
