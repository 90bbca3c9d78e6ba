/*
 * Fills one category's three-column grid of pendant cells. Each cell shows the item's name, its
 * image loaded through GlideUtil, and a stroked background when the bean is marked selected. The
 * parent row adapter passes in the category's list through setMedalsList. A tap on an image is
 * reported to the shared OnSelectItemListener with the bean bound to that cell.
 */
package cn.rongcloud.rce.kit.ui.me.pendants.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.bean.TabPendantsItemBean;
import cn.rongcloud.common.util.GlideUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.pendants.OnSelectItemListener;
import cn.rongcloud.widget.RadiusImageView;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 勋章Item,单个勋章信息
 */
public class MedalHonorChildAdapter extends RecyclerView.Adapter<MedalHonorChildAdapter.MedalChildViewHolder> {

    private Context mContext;
    private OnSelectItemListener listener;

    /**
     * Starts as an empty list, so the count is zero before any data arrives. It becomes null only
     * if a caller passes null.
     */
    private List<TabPendantsItemBean> medalItemList;

    public MedalHonorChildAdapter(Context mContext, OnSelectItemListener listener) {
        this.mContext = mContext;
        this.listener = listener;
        medalItemList = new ArrayList<>();
    }

    /**
     * Keeps the given list itself; null shows no items.
     */
    public void setMedalsList(List<TabPendantsItemBean> medalItemList) {
        this.medalItemList = medalItemList;
        notifyDataSetChanged();
    }

    @Override
    public MedalChildViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attach set to false gives the cell the parent's layout
        // params, and RecyclerView attaches the view itself.
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.rce_item_child_medal_honor, parent, false);
        return new MedalChildViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MedalChildViewHolder holder, int position) {
        // The entry may be null. In that case update leaves the cell unchanged, and a tap would
        // report null.
        TabPendantsItemBean bean = medalItemList.get(position);
        holder.update(bean);
        // The listener is set again on every bind, so a recycled view reports the bean it
        // currently shows.
        holder.ivPendant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Reports the bean captured at bind time, not a lookup by the holder's current
                    // position.
                    listener.onSelectItem(bean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list from setMedalsList counts as zero, so onBindViewHolder is never asked to
        // read it.
        if (medalItemList != null) {
            return medalItemList.size();
        } else {
            return 0;
        }
    }

    /**
     * Static, so the holder keeps no reference to the adapter, and the click listener is attached
     * from onBindViewHolder instead.
     */
    static class MedalChildViewHolder extends RecyclerViewHolder {

        TextView tvPendantName;
        RadiusImageView ivPendant;
        ConstraintLayout clHonorContainer;
        LinearLayout llHonor;

        public MedalChildViewHolder(View itemView) {
            super(itemView);
            clHonorContainer = itemView.findViewById(R.id.cl_honor_container);
            tvPendantName = itemView.findViewById(R.id.tv_pendant_name);
            ivPendant = itemView.findViewById(R.id.rc_pendant_image);
            llHonor = itemView.findViewById(R.id.ll_honor);
            // The cast requires the parent of ll_honor to be a ConstraintLayout; any other parent
            // throws ClassCastException here.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) llHonor.getLayoutParams();
            // Square cell one third of the width left after 60dp, e.g. 1080px at density 3: (1080
            // - 180) / 3 = 300px. Integer division drops any remainder.
            int width = (ScreenUtil.getScreenWidth(itemView.getContext()) - ScreenUtil.dip2px(itemView.getContext(), 60)) / 3;
            params.width = width;
            params.height = width;
            llHonor.setLayoutParams(params);
        }

        public void update(TabPendantsItemBean bean) {
            // A null bean skips every step, so a recycled cell keeps its previous name, image and
            // background.
            if (bean != null) {
                tvPendantName.setText(bean.getName());
                // An empty URL skips loading and clears the image view.
                if (!TextUtils.isEmpty(bean.getImgUrl())) {
                    GlideUtil.getInstance().loadImage(getContext(), bean.getImgUrl(), ivPendant);
                } else {
                    ivPendant.setImageDrawable(null);
                }

                // Both branches set the background, so a recycled cell never keeps the stroke from
                // an item it showed before.
                if (bean.isSelected()) {
                    llHonor.setBackgroundResource(R.drawable.bg_2c74ef_stroke_1_7);
                } else {
                    llHonor.setBackground(null);
                }
            }
        }
    }
}
