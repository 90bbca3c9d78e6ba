/*
 * Shows medals grouped by category. Each outer row holds a category title above a three-column
 * grid driven by its own MedalHonorChildAdapter. The selection listener given to the outer adapter
 * is passed to every child adapter, so a pick in any grid reaches the same callback. Data is set
 * through setMedalsList, which rebinds all rows.
 */
package cn.rongcloud.rce.kit.ui.me.pendants.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.bean.TabPendantsListBean;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.pendants.OnSelectItemListener;
import cn.rongcloud.rce.kit.ui.rtc.widget.GridDividerItemDecoration;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 勋章Adapter，按分类展示勋章
 */
public class MedalHonorAdapter extends RecyclerView.Adapter<MedalHonorAdapter.MedalViewHolder> {

    private final Context mContext;
    /**
     * Held by reference, not copied. It starts empty and can be replaced with null through
     * setMedalsList, which getItemCount treats as zero rows.
     */
    private List<TabPendantsListBean> medalsList;
    private OnSelectItemListener onSelectItemListener;

    public MedalHonorAdapter(Context context, OnSelectItemListener onSelectItemListener) {
        this.mContext = context;
        this.onSelectItemListener = onSelectItemListener;
        medalsList = new ArrayList<>();
    }

    public void setMedalsList(List<TabPendantsListBean> medalsList) {
        this.medalsList = medalsList;
        // Refreshes every row because the whole list may differ; no per-item diff is computed.
        notifyDataSetChanged();
    }

    public List<TabPendantsListBean> getMedalsList() {
        return medalsList;
    }

    @Override
    public MedalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies its layout params.
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.rce_item_medal_honor, parent, false);
        return new MedalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MedalViewHolder holder, int position) {
        holder.update(medalsList.get(position));
    }

    @Override
    public int getItemCount() {
        if (medalsList != null) {
            return medalsList.size();
        } else {
            return 0;
        }
    }

    /**
     * An inner, non-static class, so it can reach the outer adapter's context and listener when it
     * builds its child grid.
     */
    class MedalViewHolder extends RecyclerViewHolder {
        LinearLayout llTitle;
        TextView title;
        RecyclerView rcMedal;
        MedalHonorChildAdapter adapter;

        public MedalViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_medal_honor_title);
            rcMedal = itemView.findViewById(R.id.rv_medal_honor);
            llTitle = itemView.findViewById(R.id.ll_title);
            // Converts 15 dp to pixels for the grid spacing, so the gap keeps the same physical
            // size across screen densities.
            int pixel = ScreenUtil.dip2px(itemView.getContext(), 15);
            rcMedal.addItemDecoration(new GridDividerItemDecoration(3, pixel,
                    false));
            // Created once per holder; when the holder is recycled for another category, only the
            // child adapter's data changes.
            GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
            rcMedal.setLayoutManager(layoutManager);
            adapter = new MedalHonorChildAdapter(mContext, onSelectItemListener);
            rcMedal.setAdapter(adapter);
            // Nested scrolling is off so the inner grid does not scroll on its own; the outer list
            // does the scrolling.
            rcMedal.setNestedScrollingEnabled(false);
        }

        /**
         * A null bean leaves the row as it was. A category with no items hides its title and grid,
         * and the child adapter is not given the new list.
         */
        public void update(TabPendantsListBean bean) {
            if (bean != null) {
                if (bean.getList() == null || bean.getList().isEmpty() || adapter == null) {
                    llTitle.setVisibility(View.GONE);
                    rcMedal.setVisibility(View.GONE);
                } else {
                    llTitle.setVisibility(View.VISIBLE);
                    rcMedal.setVisibility(View.VISIBLE);
                    title.setText(bean.getCategoryName());
                    adapter.setMedalsList(bean.getList());
                }
            }
        }
    }

}
