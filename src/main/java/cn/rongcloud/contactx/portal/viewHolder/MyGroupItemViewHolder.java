/*
 * Row for the joined-groups entry with no data to bind; a tap is passed to the registered
 * listener, and nothing happens if none is set.
 */
package cn.rongcloud.contactx.portal.viewHolder;

import android.view.View;

import cn.rongcloud.contactx.portal.OnMyGroupItemClickListener;

/**
 * 我的群组
 */
public class MyGroupItemViewHolder extends ContactBaseItemViewHolder<Object> {
    private OnMyGroupItemClickListener onMyGroupItemClickListener;

    public MyGroupItemViewHolder(View itemView) {
        super(itemView);

    }

    public void setOnMyGroupItemClickListener(OnMyGroupItemClickListener onMyGroupItemClickListener) {
        this.onMyGroupItemClickListener = onMyGroupItemClickListener;
    }

    @Override
    public void onNoDoubleClick(View view) {
        if (onMyGroupItemClickListener != null){
            onMyGroupItemClickListener.onMyGroupItemClick();
        }
    }

    /**
     * Left empty because the row shows no model data; both arguments are ignored.
     */
    @Override
    public void update(Object o, String s) {

    }
}
