package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 首页更多菜单面板
 */
public class MainTabMoreBottomSheet extends FrameLayout implements NoDoubleClickListener {

    private RecyclerView recyclerView;
    private BottomMenuAdapter bottomMenuAdapter;
    private List<ButtonInfo> buttonInfoList = new ArrayList<>();
    private GridLayoutManager gridLayoutManager;

    @Override
    public void onNoDoubleClick(View v) {
        // Only the cancel view is handled. It asks the listener to dismiss and does nothing when
        // no listener is set.
        if (v.getId() == R.id.tv_cancel) {
            if (listener != null) {
                listener.dismiss();
            }
        }
    }

    public interface BottomSheetListener {
        public void onItemClick(ButtonInfo buttonInfo, int position);

        public void dismiss();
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

    private BottomSheetListener listener;

    public MainTabMoreBottomSheet(@NonNull Context context) {
        super(context);
    }

    public MainTabMoreBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MainTabMoreBottomSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 查找View
     */
    public View findViewByPosition(int position) {
        // gridLayoutManager exists only after initView, so this returns null before then. It also
        // returns null for a position that is not currently laid out.
        if (gridLayoutManager != null) {
            return gridLayoutManager.findViewByPosition(position);
        }
        return null;
    }

    /**
     * The constructors build nothing, so this must run before the sheet shows anything. Until
     * then, setButtonInfoList only stores the list, the unread setters return without changing any
     * count, and findViewByPosition returns null.
     */
    public void initView(Context context) {
        // Inflated against this view so the layout params apply, but not attached. addView below
        // attaches it exactly once.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_dialog_bottom_main_more, this, false);
        addView(view);
        recyclerView = view.findViewById(R.id.recyclerView);
        bottomMenuAdapter = new BottomMenuAdapter(buttonInfoList);
        bottomMenuAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<ButtonInfo>() {
            @Override
            public void onItemClick(View itemView, ButtonInfo buttonInfo, int position) {
                if (listener != null) {
                    listener.onItemClick(buttonInfo, position);
                }
            }
        });
        // Items are laid out five per row.
        gridLayoutManager = new GridLayoutManager(getContext(), 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(bottomMenuAdapter);
    }

    public void setButtonInfoList(List<ButtonInfo> buttonInfoList) {
        this.buttonInfoList = buttonInfoList;
        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.notifyDataSetChanged();
        }
    }

    public void setListener(BottomSheetListener listener) {
        this.listener = listener;
    }

    /**
     * A second click on the same view id within 1000 ms counts as a fast double click. A rejected
     * click does not move lastClickTime, so a burst is measured from the first accepted click. For
     * example, clicks at 0, 600 and 1100 ms give accept, reject, accept. Math.abs also rejects a
     * click when the clock moves back by less than a second.
     */
    final long durTime = 1000;
    long lastClickTime;
    int lastClickViewId;
    protected boolean isFastDoubleClick(int clickViewId) {
        long time = System.currentTimeMillis();

        if (lastClickViewId == clickViewId && Math.abs(time - lastClickTime) < durTime) {
            return true;
        }

        lastClickTime = time;
        lastClickViewId = clickViewId;

        return false;
    }

    class BottomMenuAdapter extends BaseRecyclerAdapter<ButtonInfo> {

        public BottomMenuAdapter(Collection<ButtonInfo> data) {
            super(data);
        }

        @Override
        protected int getItemLayoutId(int viewType) {
            return R.layout.rce_adapter_main_more_dialog_menu;
        }

        @Override
        protected void bindData(@NonNull RecyclerViewHolder holder, int position, ButtonInfo item) {
            View viewRemind = holder.getView(R.id.view_remind);
            ImageView buttonIcon = holder.getImageView(R.id.iv_button_icon);
            TextView buttonText = holder.getTextView(R.id.tv_button_text);
            buttonIcon.setImageResource(item.iconResId);
            buttonText.setText(item.buttonText);
            // Only a dot is shown, and only for a positive count. The number itself is never
            // displayed.
            viewRemind.setVisibility(item.unreadCount > 0 ? VISIBLE : GONE);
        }
    }

    /**
     * 设置未办unreadCount
     */
    public void setTaskUnreadCount(int unreadCount) {
        // 刷新UI
        if (bottomMenuAdapter == null) {
            return;
        }
        // The task item is found by its icon resource, not by position, and only the first match
        // is updated. With no match, position stays 0 and item 0 is redrawn with its data
        // unchanged.
        int position = 0;
        List<ButtonInfo> buttonInfoList = this.buttonInfoList;
        for (int i = 0; i < buttonInfoList.size(); i++) {
            ButtonInfo buttonInfo = buttonInfoList.get(i);
            if (buttonInfo.iconResId == R.drawable.rce_selector_tab_task) {
                position = i;
                buttonInfo.unreadCount = unreadCount;
                break;
            }
        }
        bottomMenuAdapter.notifyItemChanged(position);
    }

    /**
     * 设置T5T unreadCount
     */
    public void setT5TUnreadCount(int unreadCount) {
        // 刷新UI
        if (bottomMenuAdapter == null) {
            return;
        }
        // Same lookup as setTaskUnreadCount, keyed on the T5T icon.
        int position = 0;
        List<ButtonInfo> buttonInfoList = this.buttonInfoList;
        for (int i = 0; i < buttonInfoList.size(); i++) {
            ButtonInfo buttonInfo = buttonInfoList.get(i);
            if (buttonInfo.iconResId == R.drawable.rce_selector_tab_t5t) {
                position = i;
                buttonInfo.unreadCount = unreadCount;
                break;
            }
        }
        bottomMenuAdapter.notifyItemChanged(position);
    }

    /**
     * 查找未办位置
     */
    public int getTaskPosition() {
        // Returns 0 both when the task item is first and when it is absent.
        int position = 0;
        List<ButtonInfo> buttonInfoList = this.buttonInfoList;
        for (int i = 0; i < buttonInfoList.size(); i++) {
            ButtonInfo buttonInfo = buttonInfoList.get(i);
            if (buttonInfo.iconResId == R.drawable.rce_selector_tab_task) {
                position = i;
                break;
            }
        }
        return position;
    }

}
