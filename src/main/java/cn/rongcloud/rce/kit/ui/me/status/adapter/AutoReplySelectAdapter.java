/*
 * Shows auto-reply options with one marked as chosen. Rows with a non-empty objectName use the
 * item layout with an icon, a title and a more button; rows without one use a footer layout that
 * shows only the content. setSelectModel sets openFlag on models equal to the given one and clears
 * it on the rest, and bindData reads that flag to pick the selected icon. Clicks on a row or on
 * its more button go to the single OnItemClickListener.
 */
package cn.rongcloud.rce.kit.ui.me.status.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.model.AutoReplyModel;

import java.util.Collection;

/**
 * 类说明 自动回复选择适配器
 */
public class AutoReplySelectAdapter extends BaseRecyclerAdapter<AutoReplyModel> {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    /**
     * A model with this id shows a fixed "none" string resource instead of its own content.
     */
    private final static int ID_NONE = 1;
    private final Activity activity;
    private OnItemClickListener onItemClickListener;

    public AutoReplySelectAdapter(Activity activity, Collection<AutoReplyModel> dataSource) {
        super(dataSource);
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type depends on the data, so mData must have an entry at this position; an
        // empty or null objectName makes the row a footer.
        if (!TextUtils.isEmpty(mData.get(position).getObjectName())) {
            return VIEW_TYPE_ITEM;
        } else {
            return VIEW_TYPE_FOOTER;
        }
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            return R.layout.adapter_item_auto_reply_model_footer;
        } else {
            return R.layout.adapter_item_auto_reply_model;
        }
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, AutoReplyModel data) {
        // The type is recomputed from the data, matching getItemViewType, so the views fetched
        // here exist in the inflated layout.
        if(getItemViewType(position) == VIEW_TYPE_ITEM){
            ImageView imageView = holder.getImageView(R.id.iv_status_icon);
            TextView title = holder.getTextView(R.id.tv_status_title);
            ImageView ivStatusMore = holder.getImageView(R.id.iv_status_more);
            if(data.getId() == ID_NONE){
                title.setText(holder.getContext().getString(R.string.rce_auto_reply_status_none));
            }else {
                title.setText(data.getContent());
            }
             if (data.getOpenFlag()) {
                imageView.setImageResource(R.drawable.rce_ic_auto_reply_selected);
            } else {
                imageView.setImageResource(R.drawable.comm_transpart_bg);
            }
            // The more button is shown only for editable models, though its listener is attached
            // either way.
            ivStatusMore.setVisibility(data.isEditable() ? View.VISIBLE : View.GONE);
            ivStatusMore.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if(onItemClickListener != null){
                        onItemClickListener.onMoreItemClick(ivStatusMore, data, position);
                    }
                }
            });
        }else {
            TextView title = holder.getTextView(R.id.tv_status_title);
            title.setText(data.getContent());
        }
        // Both row types report whole-row clicks, footers included.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClickListener != null){
                    onItemClickListener.onItemClick(holder.itemView, data, position);
                }
            }
        });
    }
    public void setSelectModel(AutoReplyModel selectedStatusModel){
        if(selectedStatusModel == null){
            return;
        }
        // If no model matches, all flags are cleared and index 0 is still passed to
        // setSelectPosition; if several match, the last match's index wins.
        int selectedIndex = 0;
        for(int i = 0; i < mData.size(); i ++){
            AutoReplyModel model = mData.get(i);
            if(model.equals(selectedStatusModel)){
                model.setOpenFlag(true);
                selectedIndex = i;
            }else {
                model.setOpenFlag(false);
            }
        }
        setSelectPosition(selectedIndex);
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * onItemClick is fired for a whole-row tap and onMoreItemClick for the more button on item
     * rows only.
     */
    public static interface OnItemClickListener {
        void onItemClick(View view, AutoReplyModel data, int position);
        void onMoreItemClick(View view, AutoReplyModel data, int position);
    }
}
