/*
 * Displays portal search categories as a grid of labels in which a selected entry is bold and
 * shows its indicator view. The adapter keeps a reference to the caller's list and reads each
 * PortalCategoryBean's selection flag when binding, so changing selection means updating the beans
 * and then calling reset or setList to redraw. Clicks are forwarded to an optional listener with
 * the bean and its position.
 */
package cn.rongcloud.searchx.portal;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.contact.R;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.widget.refresh.preload.OptimizeListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GridCategoryAdapter extends OptimizeListAdapter<PortalCategoryBean> {

    private RecyclerViewHolder.OnItemClickListener onItemClickListener;

    /**
     * Held by reference, not copied; the constructor swaps null for an empty list so getItemCount
     * works before setList.
     */
    private List<PortalCategoryBean> datas;

    public GridCategoryAdapter(ViewGroup parent, List<PortalCategoryBean> datas) {
        super(parent);
        this.datas = datas;
        if (this.datas == null) {
            this.datas = new ArrayList<>();
        }
    }

    public void setList(List<PortalCategoryBean> list) {
        // Replaces the backing list by reference and redraws every row.
        this.datas = list;
        notifyDataSetChanged();
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.rce_adapter_portal_grid;
    }

    @Override
    protected RecyclerViewHolder getViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(inflateView(parent, getItemLayoutId(viewType)));
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position) {
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
        PortalCategoryBean categoryBean = datas.get(position);
        // A null bean leaves the row's previous text and state in place, but the click handler is
        // still attached.
        if (categoryBean != null) {
            boolean isSelected = categoryBean.isSelected();
            categoryViewHolder.tvCategory.setText(categoryBean.getTextResId());
            categoryViewHolder.tvCategory.setSelected(isSelected);
            categoryViewHolder.tvCategory.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
            categoryViewHolder.viewIndicator.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
        // The listener is read at click time, so one set after binding still receives clicks; it
        // gets the bean and position captured when this row was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(holder.itemView, categoryBean, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public void reset() {
        // Selects the first category and clears the rest, e.g. a list of three becomes selected,
        // unselected, unselected; an empty list just redraws.
        for (int i = 0; i < datas.size(); i++) {
            datas.get(i).setSelected(i == 0);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(RecyclerViewHolder.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    class CategoryViewHolder extends RecyclerViewHolder {

        private View viewIndicator;
        private TextView tvCategory;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            viewIndicator = itemView.findViewById(R.id.view_indicator);
            tvCategory = itemView.findViewById(R.id.tv_category);
        }
    }
}
