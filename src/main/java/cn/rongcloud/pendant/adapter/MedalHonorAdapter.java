/*
 * Shows pendant categories as a vertical list in which each row holds a title and a three-column
 * grid of that category's items. setMedalsList swaps in the category list, and each row's update
 * hands its items to a nested MedalHonorChildAdapter. The listener given to the constructor is
 * passed to every nested adapter, so taps in any category reach the same callback.
 */
package cn.rongcloud.pendant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.bean.TabPendantsListBean;
import cn.rongcloud.contact.R;
import cn.rongcloud.pendant.OnSelectItemListener;
import cn.rongcloud.widget.GridDividerItemDecoration;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MedalHonorAdapter extends RecyclerView.Adapter<MedalHonorAdapter.MedalViewHolder> {

    /**
     * Starts as an empty list; setMedalsList keeps the given reference rather than a copy, and a
     * null list yields zero rows.
     */
    private List<TabPendantsListBean> medalsList;
    private final Context mContext;
    private OnSelectItemListener onSelectItemListener;

    public MedalHonorAdapter(Context mContext, OnSelectItemListener onSelectItemListener) {
        this.mContext = mContext;
        this.onSelectItemListener = onSelectItemListener;
        medalsList = new ArrayList<>();
    }

    /**
     * Redraws every row, so each nested grid is rebuilt from its category's current items.
     */
    public void setMedalsList(List<TabPendantsListBean> medalsList) {
        this.medalsList = medalsList;
        notifyDataSetChanged();
    }
    public List<TabPendantsListBean> getMedalsList() {
        return medalsList;
    }

    @NonNull
    @Override
    public MedalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.rce_item_medal_honor, parent, false);
        return new MedalViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MedalViewHolder holder, int position) {
        holder.update(medalsList.get(position));
    }

    @Override
    public int getItemCount() {
        // Guards against setMedalsList(null), which would otherwise make size() throw.
        if (medalsList != null) {
            return medalsList.size();
        }
        return 0;
    }

    class MedalViewHolder extends RecyclerViewHolder {
        TextView title;
        RecyclerView rcMedal;
        /**
         * One child adapter per holder, created once and reused whenever the holder is rebound to
         * another category.
         */
        MedalHonorChildAdapter adapter;
        LinearLayout llTitle;

        public MedalViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_medal_honor_title);
            rcMedal = view.findViewById(R.id.rv_medal_honor);
            llTitle = view.findViewById(R.id.ll_title);
            /*
              分割线
             */
            int dividerHeight = ScreenUtil.dip2px(view.getContext(), 15);
            rcMedal.addItemDecoration(new GridDividerItemDecoration(3,dividerHeight, false));
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
            rcMedal.setLayoutManager(gridLayoutManager);
            adapter = new MedalHonorChildAdapter(mContext, onSelectItemListener);
            rcMedal.setAdapter(adapter);
            // Turns off nested scrolling for the inner grid so it does not dispatch nested scroll
            // events to the outer list.
            rcMedal.setNestedScrollingEnabled(false);
        }

        /**
         * A null category leaves the holder exactly as it was last bound, including its visibility
         * and the child grid's items.
         */
        public void update(TabPendantsListBean obj){
            if(obj != null){
                // With a missing or empty item list the title and grid are hidden; the child adapter's
                // list is not changed in that branch.
                if(obj.getList() != null && !obj.getList().isEmpty() && adapter != null){
                    llTitle.setVisibility(View.VISIBLE);
                    rcMedal.setVisibility(View.VISIBLE);
                    title.setText(obj.getCategoryName());
                    adapter.setMedalsList(obj.getList());
                } else {
                    llTitle.setVisibility(View.GONE);
                    rcMedal.setVisibility(View.GONE);
                }
            }
        }


    }

}
