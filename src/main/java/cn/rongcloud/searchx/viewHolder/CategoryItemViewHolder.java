/*
 * Header row for one search module. update() draws the module's category name in bold dark text,
 * followed by the rest of the label in smaller grey text. It shows the "more" text and arrow only
 * when moreText is non-empty. A tap on the more text is filtered through NoDoubleClickListener and
 * then passes the module from the latest update() call to the registered listener, so update()
 * must run before that tap matters.
 */
package cn.rongcloud.searchx.viewHolder;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.SpanUtils;
import cn.rongcloud.contact.R;
import cn.rongcloud.searchx.OnShowMoreItemClickListener;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.widget.NoDoubleClickListener;

public class CategoryItemViewHolder extends RecyclerView.ViewHolder
        implements NoDoubleClickListener {

    private TextView labelTextView;
    private TextView tvMoreText;
    private ImageView ivMoreArrow;

    // 搜索模块类型
    private SearchableModule module;
    private OnShowMoreItemClickListener onShowMoreItemClickListener;

    public CategoryItemViewHolder(View itemView) {
        super(itemView);
        labelTextView = (TextView) itemView.findViewById(R.id.tv_title);
        tvMoreText = (TextView) itemView.findViewById(R.id.tv_more_text);
        // Only the text is clickable; the arrow next to it has no listener.
        tvMoreText.setOnClickListener(this);
        ivMoreArrow = (ImageView) itemView.findViewById(R.id.iv_more_arrow);
    }

    public void update(SearchableModule module, String label, String moreText) {
        this.module = module;
        // An empty or null label leaves the previous span text in place, which can linger on a
        // recycled holder.
        if (!TextUtils.isEmpty(label)) {
            // 去掉标签中的分类名称
            label = label.replace(module.getCategoryName(labelTextView.getContext()), "  ");
            // Each colour and size setting applies to the text appended just before it, so the
            // name and the remaining label are styled separately.
            SpanUtils.with(labelTextView)
                    .append(module.getCategoryName(labelTextView.getContext()))
                    .setForegroundColor(Color.parseColor("#2c2c2e"))
                    .setFontSize(14, true)
                    .setBold()
                    .append(label)
                    .setForegroundColor(Color.parseColor("#ADADAD"))
                    .setFontSize(12, true)
                    .create();
        }

        // The text and the arrow are shown or hidden together.
        if (!TextUtils.isEmpty(moreText)) {
            tvMoreText.setText(moreText);
            tvMoreText.setVisibility(View.VISIBLE);
            ivMoreArrow.setVisibility(View.VISIBLE);
        } else {
            tvMoreText.setVisibility(View.GONE);
            ivMoreArrow.setVisibility(View.GONE);
        }
    }

    public void setOnShowMoreItemClickListener(
            OnShowMoreItemClickListener onShowMoreItemClickListener) {
        this.onShowMoreItemClickListener = onShowMoreItemClickListener;
    }

    @Override
    public void onNoDoubleClick(View v) {
        // No listener means the click is ignored. A module is passed even if it is null because
        // update() was never called.
        if (onShowMoreItemClickListener != null) {
            onShowMoreItemClickListener.onShowMoreItemClick(module);
        }
    }
}
