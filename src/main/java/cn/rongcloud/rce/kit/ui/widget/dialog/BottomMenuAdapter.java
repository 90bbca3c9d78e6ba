/*
 * Binds each ButtonInfo to one row of a RecyclerView menu, showing its text and, when set, its
 * icon, with the content of every row aligned by one shared gravity value.
 */
package cn.rongcloud.rce.kit.ui.widget.dialog;

import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.Collection;

public class BottomMenuAdapter extends BaseRecyclerAdapter<BottomMenuDialogNew.ButtonInfo> {
    /**
     * NO_GRAVITY here means no gravity has been chosen; getGravity turns it into CENTER.
     */
    private int gravity = Gravity.NO_GRAVITY;

    public BottomMenuAdapter(Collection<BottomMenuDialogNew.ButtonInfo> infos) {
        super(infos);
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.rce_adapter_dialog_menu;
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, BottomMenuDialogNew.ButtonInfo item) {
        LinearLayout linearLayout = holder.findViewById(R.id.view);
        linearLayout.setGravity(getGravity());
        ImageView imageView = holder.getImageView(R.id.iv_button_icon);
        TextView tvButtonText = holder.getTextView(R.id.tv_button_text);
        // Zero is treated as no icon, so setImageResource is skipped and the ImageView is left as
        // it is.
        if (item.iconResId!=0){
            imageView.setImageResource(item.iconResId);
        }
        tvButtonText.setText(item.buttonText);
    }

    public int getGravity() {
        // Example: if setGravity was never called, or was called with NO_GRAVITY, rows get CENTER;
        // after setGravity(Gravity.START) they get START.
        return gravity == Gravity.NO_GRAVITY ? Gravity.CENTER : gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
}
