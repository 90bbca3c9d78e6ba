/*
 * Renders one category's pendant items as grid cells, each a square frame holding an image and a
 * name. Tapping a cell's image passes that cell's bean to the shared OnSelectItemListener. This
 * adapter never changes selection itself, so the blue border only follows isSelected values set
 * elsewhere before the next redraw.
 */
package cn.rongcloud.pendant.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.bean.TabPendantsItemBean;
import cn.rongcloud.common.util.GlideUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.pendant.OnSelectItemListener;
import cn.rongcloud.widget.RadiusImageView;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MedalHonorChildAdapter extends RecyclerView.Adapter<MedalHonorChildAdapter.MedalChildViewHolder> {

    /**
     * Holds the caller's list reference; a null list gives zero cells.
     */
    private List<TabPendantsItemBean> medalItemList;
    private Context mContext;
    private OnSelectItemListener listener;

    public MedalHonorChildAdapter(Context mContext, OnSelectItemListener listener) {
        this.mContext = mContext;
        this.listener = listener;
        medalItemList = new ArrayList<>();
    }

    public void setMedalsList(List<TabPendantsItemBean> medalItemList) {
        this.medalItemList = medalItemList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MedalHonorChildAdapter.MedalChildViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.rce_item_child_medal_honor, parent, false);
        return new MedalHonorChildAdapter.MedalChildViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MedalHonorChildAdapter.MedalChildViewHolder holder, int position) {
        // The click listener is replaced on every bind so a recycled image view always reports the
        // bean now bound to it, not the one from its earlier position.
        TabPendantsItemBean bean =  medalItemList.get(position);
        holder.update(bean);
        holder.ivPendant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onSelectItem(bean);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        if (medalItemList != null) {
            return medalItemList.size();
        }
        return 0;
    }

    static class MedalChildViewHolder extends RecyclerViewHolder {
        TextView tvPendantName;
        RadiusImageView ivPendant;
        LinearLayout llHonor;
        ConstraintLayout clHonorContainer;

        public MedalChildViewHolder(View view) {
            super(view);
            clHonorContainer = view.findViewById(R.id.cl_honor_container);
            tvPendantName = view.findViewById(R.id.tv_pendant_name);
            ivPendant = view.findViewById(R.id.rc_pendant_image);
            llHonor = view.findViewById(R.id.ll_honor);
            // The cast needs llHonor to sit directly in a ConstraintLayout; any other parent type
            // throws ClassCastException.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) llHonor.getLayoutParams();
            // Three equal squares per row after removing 20 dp per cell, e.g. a 1080 px screen
            // where 60 dp comes to 180 px gives (1080 - 180) / 3 = 300 px a side, with integer
            // division dropping any remainder.
            int measurement = (ScreenUtil.getScreenWidth(view.getContext()) - ScreenUtil.dip2px(view.getContext(), 20 * 3)) / 3;
            layoutParams.width = measurement;
            layoutParams.height = measurement;
            llHonor.setLayoutParams(layoutParams);
        }


        public void update(TabPendantsItemBean obj) {
            // A null bean leaves the previous name, image and border in place on a recycled
            // holder.
            if (obj != null) {
                tvPendantName.setText(obj.getName());
                // With an empty URL no load is started, so the image view is cleared instead.
                if(!TextUtils.isEmpty(obj.getImgUrl())){
                    GlideUtil.getInstance().loadImage(getContext(), obj.getImgUrl(), ivPendant);
                } else {
                    ivPendant.setImageDrawable(null);
                }
                // Both branches set the background so a recycled cell never keeps another item's
                // highlight.
                if(obj.isSelected()){
                    llHonor.setBackgroundResource(R.drawable.bg_2c74ef_stroke_1_7);
                }else {
                    llHonor.setBackground(null);
                }
            }
        }
    }
}
