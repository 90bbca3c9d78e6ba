package cn.rongcloud.rce.kit.ui.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Bottom sheet that shows the given buttons in a five-column grid. Each button can show a reminder
 * dot.
 */
public class BottomMenuMainMoreDialog extends BottomSheetDialog implements NoDoubleClickListener {

    private List<ButtonInfo> buttonInfoList = new ArrayList<>();
    private RecyclerView recyclerView;
    private BottomMenuAdapter bottomMenuAdapter;
    private BottomDialogListener listener;

    public BottomMenuMainMoreDialog(Context context, List<ButtonInfo> buttonInfoList, BottomDialogListener listener) {
        super(context, R.style.RceTheme_Translucent);
        this.listener = listener;
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        window.setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
        setDismissWithAnimation(true);
        // The dialog keeps its own list but shares the ButtonInfo objects, so count changes made
        // here are visible to the caller. The list passed in must not be null.
        this.buttonInfoList.clear();
        this.buttonInfoList.addAll(buttonInfoList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dialog_bottom_main_more);
        recyclerView = findViewById(R.id.recyclerView);
        bottomMenuAdapter = new BottomMenuAdapter(buttonInfoList);
        bottomMenuAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<ButtonInfo>() {
            @Override
            public void onItemClick(View itemView, ButtonInfo item, int position) {
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
                // Any item tap closes the sheet, whether or not a listener is set.
                dismiss();
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(bottomMenuAdapter);
    }


    @Override
    public void onNoDoubleClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_cancel) {
            if (listener != null) {
                listener.dismiss();
            }
            cancel();
        }
    }


    final long durTime = 1000;
    long lastClickTime;
    int lastClickViewId;

    protected boolean isFastDoubleClick(int viewId) {
        long time = System.currentTimeMillis();
        // True only for a repeat on the same view id within 1000 ms. A rejected click does not
        // reset the timer, so a rapid burst is measured from the last accepted click.
        if (lastClickViewId == viewId && Math.abs(time - lastClickTime) < durTime) {
            return true;
        }
        lastClickTime = time;
        lastClickViewId = viewId;
        return false;
    }


    class BottomMenuAdapter extends BaseRecyclerAdapter<ButtonInfo> {

        public BottomMenuAdapter(Collection<ButtonInfo> models) {
            super(models);
        }

        @Override
        protected int getItemLayoutId(int i) {
            return R.layout.rce_adapter_main_more_dialog_menu;
        }

        @Override
        protected void bindData(RecyclerViewHolder recyclerViewHolder, int i, ButtonInfo buttonInfo) {
            View viewRemind = (View) recyclerViewHolder.getView(R.id.view_remind);
            ImageView imageView = (ImageView) recyclerViewHolder.getImageView(R.id.iv_button_icon);
            TextView textView = (TextView) recyclerViewHolder.getTextView(R.id.tv_button_text);
            imageView.setImageResource(buttonInfo.iconResId);
            textView.setText(buttonInfo.buttonText);
            // Only a positive count shows the dot. Zero or a negative count hides it.
            viewRemind.setVisibility(buttonInfo.unreadCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing until onCreate has built the adapter. The task button is found by its icon
     * resource, not by its text.
     */
    public void setTaskUnreadCount(int unreadCount) {
        if (bottomMenuAdapter == null) {
            return;
        }
        int changeIndex = 0;
        List<ButtonInfo> list = buttonInfoList;
        for (int i = 0; i < list.size(); i++) {
            ButtonInfo item = list.get(i);
            if (item.iconResId == R.drawable.rce_selector_tab_task) {
                item.unreadCount = unreadCount;
                changeIndex = i;
                break;
            }
        }
        // If no button has the task icon, nothing is updated and row 0 is rebound as it is.
        bottomMenuAdapter.notifyItemChanged(changeIndex);
    }

    public interface BottomDialogListener {
        void onItemClick(ButtonInfo item, int position);

        void dismiss();
    }


    public static class ButtonInfo {
        public int iconResId;
        public String buttonText;
        public int unreadCount;

        public ButtonInfo(int iconResId, String buttonText, int unreadCount) {
            this.iconResId = iconResId;
            this.buttonText = buttonText;
            this.unreadCount = unreadCount;
        }
    }

}
