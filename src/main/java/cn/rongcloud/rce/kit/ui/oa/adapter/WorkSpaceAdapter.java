/*
 * Fills a recycler grid of workspace tiles from a fixed array of WorkSpaceItem values. Each row
 * loads the item's drawable into the icon view and puts its label in the text view.
 */
package cn.rongcloud.rce.kit.ui.oa.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

public class WorkSpaceAdapter extends BaseRecyclerAdapter<WorkSpaceItem> {

    /**
     * Both view fields are overwritten on every bind and are read only inside bindData, so they
     * point at the row bound most recently.
     */
    private ImageView ivIcon;
    private TextView tvIconText;

    public WorkSpaceAdapter(WorkSpaceItem[] data) {
        super(data);
    }

    @Override
    protected int getItemLayoutId(int i) {
        return R.layout.rce_workspace_item;
    }

    @Override
    protected void bindData(RecyclerViewHolder recyclerViewHolder, int i, WorkSpaceItem workSpaceItem) {
        ivIcon = recyclerViewHolder.findViewById(R.id.iv_icon);
        tvIconText = recyclerViewHolder.findViewById(R.id.tv_icon_text);
        // Glide loads the int as a drawable resource id, not as a URL.
        Glide.with(recyclerViewHolder.getContext()).load(workSpaceItem.iconResourceId).into(ivIcon);
        tvIconText.setText(workSpaceItem.nameText);
    }
}
