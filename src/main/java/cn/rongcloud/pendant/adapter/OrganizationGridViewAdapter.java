/*
 * Feeds a GridView of pendant cells, each a square frame with an image, a name, a badge shown when
 * the item is worn and a blue border when it is selected. setList replaces the backing list by
 * reference, so callers that change the wear or selected flags on those same beans only need
 * notifyDataSetChanged to have getView redraw them. Cells are recycled through a ViewHolder kept
 * in the view's tag.
 */
package cn.rongcloud.pendant.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.bean.TabPendantsItemBean;
import cn.rongcloud.common.util.GlideUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.widget.RadiusImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrganizationGridViewAdapter extends BaseAdapter {

    /**
     * Null is allowed after setList(null); getCount then reports zero, so getView is not reached.
     */
    private List<TabPendantsItemBean> list = new ArrayList<>();

    public void setList(List<TabPendantsItemBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    // Marks the first worn item as selected
    private void updateSelectList() {
        if (this.list != null && !this.list.isEmpty()) {
            for (TabPendantsItemBean localBean : this.list) {
                if (localBean != null) {
                    if (localBean.isWearStatus()) {
                        localBean.setSelected(true);
                        break;
                    }
                }
            }
        }
    }

    public List<TabPendantsItemBean> getList() {
        return list;
    }

    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public TabPendantsItemBean getItem(int position) {
        // Null only when the list itself is null; an index outside the list still throws from
        // List.get.
        if (list != null) {
            return list.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with no parent, and sizing is done only here, so recycled cells keep the
            // size computed when they were first made.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_organization_grid_view, null);
            holder.imageView = convertView.findViewById(R.id.pendants_image);
            holder.textView = convertView.findViewById(R.id.pendants_name);
            holder.rlPendant = convertView.findViewById(R.id.ll_pendants_container);
            holder.rlPendantWearStatus = convertView.findViewById(R.id.rl_pendant_wear_status);
            // Same square sizing as the medal grid: screen width less 60 dp, split three ways with
            // the remainder dropped.
            int dimension = (ScreenUtil.getScreenWidth(convertView.getContext()) - ScreenUtil.dip2px(convertView.getContext(), 20 * 3)) / 3;
            // Requires the frame's parent in the layout to be a ConstraintLayout, or the cast
            // fails.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.rlPendant.getLayoutParams();
            layoutParams.width = dimension;
            layoutParams.height = dimension;
            holder.rlPendant.setLayoutParams(layoutParams);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TabPendantsItemBean data = list.get(position);
        // A null entry leaves whatever the recycled view showed before.
        if (data != null) {
            // An empty URL starts no load, so the recycled view's previous image is cleared.
            if (!TextUtils.isEmpty(data.getImgUrl())) {
                GlideUtil.getInstance().loadImage(convertView.getContext(), data.getImgUrl(), holder.imageView);
            } else {
                holder.imageView.setImageDrawable(null);
            }
            holder.textView.setText(data.getName());
            // Each state is set both ways so recycled cells do not carry over another item's badge
            // or border.
            if(data.isWearStatus()){
                holder.rlPendantWearStatus.setVisibility(View.VISIBLE);
            }else {
                holder.rlPendantWearStatus.setVisibility(View.GONE);
            }
            if(data.isSelected()){
                holder.rlPendant.setBackgroundResource(R.drawable.bg_2c74ef_stroke_1_7);
            }else {
                holder.rlPendant.setBackground(null);
            }
        }

        return convertView;
    }

    class ViewHolder {
        RadiusImageView imageView;
        TextView textView;
        RelativeLayout rlPendant, rlPendantWearStatus;
    }
}
