/*
 * Adapter for the bottom-sheet list of work notice data sources; each row shows one item's name,
 * description and avatar. The selection setters store the selected item or list, then redraw every
 * row when the adapter holds data.
 */
package cn.rongcloud.rce.kit.dialog;

import android.text.TextUtils;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.RadiusImageView;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.WorkNoticeMessageDataSourceInfo;

import java.util.Collection;
import java.util.List;

public class BottomDaFuMenuAdapter extends BaseRecyclerAdapter<WorkNoticeMessageDataSourceInfo> {

    private List<WorkNoticeMessageDataSourceInfo> selectedItemList;
    private WorkNoticeMessageDataSourceInfo selectedItem;

    public BottomDaFuMenuAdapter(Collection<WorkNoticeMessageDataSourceInfo> menuItems) {
        super(menuItems);
    }

    public void setSelectedItem(WorkNoticeMessageDataSourceInfo selectedItem) {
        this.selectedItem = selectedItem;
        resetList(selectedItem);
    }

    public void setSelectedItemList(List<WorkNoticeMessageDataSourceInfo> selectedItemList) {
        this.selectedItemList = selectedItemList;
        resetList(selectedItemList);
    }

    /**
     * Skips the refresh when there are no rows; otherwise it redraws the whole list.
     */
    private void resetList(WorkNoticeMessageDataSourceInfo model) {
        List<WorkNoticeMessageDataSourceInfo> data = getData();
        if (data.isEmpty()) {
            return;
        }
        notifyDataSetChanged();// 刷新整个列表
    }

    /**
     * Same rule for the list form: no refresh on empty data, otherwise a full redraw.
     */
    private void resetList(List<WorkNoticeMessageDataSourceInfo> list) {
        List<WorkNoticeMessageDataSourceInfo> data = getData();
        if (data.isEmpty()) {
            return;
        }
        notifyDataSetChanged();// 刷新整个列表
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        // This layout must provide tv_title, tv_description and riv_image, which bindData looks
        // up.
        return R.layout.item_dafu_menu_bottom_dialog;
    }


    @Override
    protected void bindData(RecyclerViewHolder holder, int position, WorkNoticeMessageDataSourceInfo item) {
        TextView tvTitle = holder.getView(R.id.tv_title);
        TextView tvDesc = holder.getView(R.id.tv_description);
        RadiusImageView ivIcon = holder.getView(R.id.riv_image);
        tvTitle.setText(item.getName());
        tvDesc.setText(item.getDescription());

        // A null or empty avatar clears the image, so a recycled row never keeps another item's
        // picture.
        if (!TextUtils.isEmpty(item.getAvatar())) {
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(ivIcon.getContext(), item.getAvatar(), ivIcon);
        } else {
            ivIcon.setImageDrawable(null);
        }
    }
}
