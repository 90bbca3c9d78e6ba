/*
 * Renders "<status>;<name>" strings as chips for the conversation variant of JobTagViewOther; it
 * adds no click handling of its own.
 */
package io.rong.imkit.feature.jobtag.widget;

import android.text.TextUtils;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;

import java.util.List;

public class JobTagViewConversationAdapter extends FlexboxLayoutAdapter<String> {
    
    public JobTagViewConversationAdapter(List<String> data) {
        super(data);
    }

    @Override
    protected int getItemViewLayoutId() {
        return R.layout.adapter_item_jobtag_conversation_flexbox;
    }

    @Override
    protected void bindViewData(RecyclerViewHolder holder, int position, String item) {
        // Empty items, or items without ';', are shown with no text and no background.
        if (TextUtils.isEmpty(item) || !item.contains(";")) {
            // The background is reset to none so that a recycled view keeps no earlier style.
            holder.backgroundResId(R.id.tv_tag, 0);
            holder.text(R.id.tv_tag, "");
            return;
        }
        // Item format: "<status>;<tag name>"
        String[] info = item.split(";", -1);
        String status = info[0];
        String content = info[1];

        // Example: "0;Java" and "2;Java" get the success style, while "1;Java" gets the checking
        // style; all three show the text Java.
        if (TextUtils.equals(status, "0") || TextUtils.equals(status, "2")){
            holder.backgroundResId(R.id.tv_tag, R.drawable.qf_bg_jobtag_success);
            holder.textColorId(R.id.tv_tag, R.color.qf_color_jobtag_success_text);
        }else {
            holder.backgroundResId(R.id.tv_tag, R.drawable.qf_bg_jobtag_cheking);
            holder.textColorId(R.id.tv_tag, R.color.qf_color_jobtag_checking_text);
        }
        holder.text(R.id.tv_tag, content);
    }
}
