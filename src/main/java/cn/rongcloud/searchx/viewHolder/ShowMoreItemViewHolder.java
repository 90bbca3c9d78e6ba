/*
 * Full-width "show more" row for one module. The whole item is clickable. A click, filtered by
 * NoDoubleClickListener, passes the module from the latest update() call to the listener, and
 * update() also sets the shown text.
 */
package cn.rongcloud.searchx.viewHolder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.searchx.OnShowMoreItemClickListener;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.widget.NoDoubleClickListener;

public class ShowMoreItemViewHolder extends RecyclerView.ViewHolder  implements NoDoubleClickListener {

    public TextView showMore;
    private SearchableModule module;
    private OnShowMoreItemClickListener onShowMoreItemClickListener;


    public ShowMoreItemViewHolder(@NonNull View itemView) {
        super(itemView);
        // Unlike CategoryItemViewHolder, the click target is the whole row rather than one text
        // view.
        itemView.setOnClickListener(this);
        showMore = itemView.findViewById(R.id.tv_show_more_text);
    }

    public void setOnShowMoreItemClickListener(
            OnShowMoreItemClickListener onShowMoreItemClickListener) {
        this.onShowMoreItemClickListener = onShowMoreItemClickListener;
    }

    public void update(SearchableModule module ,String text){
        this.module = module;
        showMore.setText(text);
    }
    @Override
    public void onNoDoubleClick(View v) {
        // If update() has never been called, module is still null when it is handed to the
        // listener.
        if (onShowMoreItemClickListener != null) {
            onShowMoreItemClickListener.onShowMoreItemClick(module);
        }
    }
}
