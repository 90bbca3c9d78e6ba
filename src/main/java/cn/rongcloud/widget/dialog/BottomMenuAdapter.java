/*
 * Binds each ButtonInfo into a menu row with an optional icon and a label, aligning the row's
 * contents by a configurable gravity.
 */
package cn.rongcloud.widget.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.R;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.Collection;

public class BottomMenuAdapter extends BaseRecyclerAdapter<BottomMenuDialogNew.ButtonInfo> {

    /**
     * NO_GRAVITY marks the value as unset; getGravity turns that into CENTER.
     */
    private int gravity = Gravity.NO_GRAVITY;

    public BottomMenuAdapter(Collection<BottomMenuDialogNew.ButtonInfo> datas) {
        super(datas);
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.rce_adapter_dialog_menu;
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, BottomMenuDialogNew.ButtonInfo item) {
        LinearLayout view = (LinearLayout)holder.findViewById(R.id.view);
        view.setGravity(getGravity());
        ImageView iv_button_icon = holder.getImageView(R.id.iv_button_icon);
        TextView tv_button_text = holder.getTextView(R.id.tv_button_text);
        // An iconResId of 0 means the item has no icon.
        if(item.iconResId != 0){
            iv_button_icon.setImageResource(item.iconResId);
        }
        // Visibility is set on every bind because rows are recycled. Without this, an icon-less
        // item could keep a visible icon left by the row's previous item.
        iv_button_icon.setVisibility(item.iconResId != 0 ? View.VISIBLE : View.GONE);
        tv_button_text.setText(item.buttonText);
    }

    public int getGravity() {
        return gravity == Gravity.NO_GRAVITY ? Gravity.CENTER : gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
}
