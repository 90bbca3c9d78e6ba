package io.rong.imkit.feature.jobtag.widget;

import androidx.annotation.NonNull;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.List;

/**
 * The chips of a tag list laid out by a flexbox manager: every chip uses the one layout of
 * getItemViewLayoutId and is bound by bindViewData.
 */
public abstract class FlexboxLayoutAdapter<T> extends BaseRecyclerAdapter<T> {

    public FlexboxLayoutAdapter(List<T> data) {
        super(data);
    }

    protected abstract int getItemViewLayoutId();

    protected abstract void bindViewData(RecyclerViewHolder holder, int position, T item);

    @Override
    protected int getItemLayoutId(int viewType) {
        return getItemViewLayoutId();
    }

    @Override
    protected void bindData(@NonNull RecyclerViewHolder holder, int position, T item) {
        bindViewData(holder, position, item);
    }
}
