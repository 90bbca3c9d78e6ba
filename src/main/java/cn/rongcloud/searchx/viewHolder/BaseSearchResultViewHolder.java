/*
 * RecyclerView holder that keeps its own replaceable view reference and a flag marking the final
 * row of a module, which BaseResultItemViewHolder reads when it styles the row.
 */
package cn.rongcloud.searchx.viewHolder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BaseSearchResultViewHolder extends RecyclerView.ViewHolder {

    /**
     * Starts as the constructor's view. setItemView replaces only this field, not RecyclerView's
     * itemView.
     */
    private View view;

    private boolean isLastItemWithModule;

    public BaseSearchResultViewHolder(@NonNull View view) {
        super(view);
        this.view = view;
    }

    public View getItemView() {
        return view;
    }

    public void setItemView(View view) {
        this.view = view;
    }

    public boolean isLastItemWithModule() {
        return isLastItemWithModule;
    }

    public void setLastItemWithModule(boolean lastItemWithModule) {
        isLastItemWithModule = lastItemWithModule;
    }
}
