/*
 * Shows a centred four-column grid of menu items, each with an icon, a label and an optional
 * unread badge or dot. Callers fill it with setItemList, and may set a vertical offset and a click
 * listener, before the dialog is first shown, because onCreate reads them once to size the window
 * and build the adapter. refreshMapData and refreshData later update unread counts by matching
 * each item's label. They redraw the grid only while the dialog is showing. The window width and
 * grid spacing are both derived from the screen width, minus fixed dp margins.
 */
package cn.rongcloud.rce.kit.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.GridDividerItemDecoration;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MoreMenuDialog extends Dialog {
    /**
     * Vertical window offset in dp, converted to pixels in onCreate; setting it after the dialog
     * has been created has no effect on the window.
     */
    private int bottomMarginDp = 48;
    private RecyclerView recyclerView;
    private MoreMenuAdapter adapter;
    private List<ItemInfo> itemList = new ArrayList<>();
    private OnItemClickListener listener;

    public MoreMenuDialog(Context context) {
        super(context, R.style.rce_alertdialog_window);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dialog_more_menu);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // Spacing between the four columns comes from the screen width; see getSpaceByItemWidthDp.
        recyclerView.addItemDecoration(new GridDividerItemDecoration(4, getHorizontalSpace(), getVerticalSpace(), false));

        adapter = new MoreMenuAdapter(itemList);
        adapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<ItemInfo>() {
            @Override
            public void onItemClick(View itemView, ItemInfo item, int position) {
                // Clicks are ignored entirely, and the dialog stays open, when no listener is set;
                // otherwise the dialog is dismissed before the listener is called.
                if (listener != null) {
                    dismiss();
                    Log.d("1213", "onItemClick全部: " + GsonUtil.getInstance().objToJson(item));
                    listener.onItemClick(item, position);
                }
            }
        });

        recyclerView.setAdapter(adapter);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Window width is the screen width minus 22 dp, the same dialogMargin that
            // getSpaceByItemWidthDp subtracts.
            layoutParams.width = ScreenUtil.getScreenWidth(getContext()) - ScreenUtil.dip2px(getContext(), 18 + 4);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            // Example: 48 dp at density 3.0 gives a y offset of 144 px from the centred position.
            layoutParams.y = (int) (bottomMarginDp * getContext().getResources().getDisplayMetrics().density);
            window.setAttributes(layoutParams);
        }
    }

    public MoreMenuDialog setBottomMarginDp(int bottomMarginDp) {
        this.bottomMarginDp = bottomMarginDp;
        return this;
    }

    /**
     * Replaces the contents of the dialog's own list and clears it on null; the grid is redrawn
     * immediately only if onCreate has already built the adapter.
     */
    public MoreMenuDialog setItemList(List<ItemInfo> itemList) {
        this.itemList.clear();
        if (itemList != null) {
            this.itemList.addAll(itemList);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    private int getHorizontalSpace() {
        // Column gap assuming items 72 dp wide.
        return getSpaceByItemWidthDp(72);
    }

    private int getVerticalSpace() {
        // Row gap, computed with the same column formula but a 50 dp item width, so it is larger
        // than the column gap.
        return getSpaceByItemWidthDp(50);
    }

    /**
     * Splits the width left over by four items into three gaps. Example: screen 1080 px at density
     * 3.0 and 72 dp items: 1080 - 66 (22 dp margin) - 108 (18 dp on each side) - 864 (4 × 216 px)
     * = 42, and 42 / 3 = 14 px per gap. A screen too narrow for the items gives a negative
     * remainder, which is clamped to 0.
     */
    private int getSpaceByItemWidthDp(int itemWidthDp) {
        int screenWidth = ScreenUtil.getScreenWidth(getContext());
        int leftRight18Dp = ScreenUtil.dip2px(getContext(), 18) * 2;
        int dialogMargin = ScreenUtil.dip2px(getContext(), 18 + 4);
        int totalItemWidth = ScreenUtil.dip2px(getContext(), itemWidthDp) * 4;
        int totalSpace = screenWidth - dialogMargin - leftRight18Dp - totalItemWidth;
        int spaceCount = 3;
        int space = totalSpace / spaceCount;
        return Math.max(0, space);
    }


    public MoreMenuDialog setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Applies a label-to-count map to every item whose buttonText is a key. A null map or an empty
     * map changes nothing, and a null count becomes 0. Items not named in the map keep their
     * counts.
     */
    public void refreshMapData(Map<String, Integer> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        boolean hasChange = false;
        for (int i = 0; i < itemList.size(); i++) {
            ItemInfo itemInfo = itemList.get(i);
            if (itemInfo != null && !TextUtils.isEmpty(itemInfo.buttonText) && data.containsKey(itemInfo.buttonText)) {
                Integer newUnreadNum = data.get(itemInfo.buttonText);
                if (newUnreadNum == null) {
                    newUnreadNum = 0;
                }
                itemInfo.unreadCount = newUnreadNum;
                // For the task and t5t tabs the indicator is a dot instead of a number, shown only
                // when the new count is above zero.
                if (TextUtils.equals(itemInfo.buttonText, getContext().getString(R.string.rce_tab_task)) || TextUtils.equals(itemInfo.buttonText, getContext().getString(R.string.rce_tab_t5t))) {
                    boolean isBD = newUnreadNum > 0;
                    if (itemInfo.isDot != isBD) {
                        itemInfo.isDot = isBD;
                    }
                }
                // Marked as changed on any match, even if the count is unchanged, which triggers a
                // full redraw below.
                hasChange = true;
            }
        }
        if (hasChange) {
            // While hidden, only the item data are updated; nothing is redrawn.
            if ((adapter != null) && isShowing()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the count of the first item whose label equals key and stops there. An empty key, or no
     * matching label, leaves refreshPosition at -1 and nothing is redrawn.
     */
    public void refreshData(String key, int num) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        int refreshPosition = -1;
        for (int i = 0; i < itemList.size(); i++) {
            ItemInfo itemInfo = itemList.get(i);
            if (itemInfo != null && TextUtils.equals(key, itemInfo.buttonText)) {
                itemInfo.unreadCount = num;
                refreshPosition = i;
                if (TextUtils.equals(key, getContext().getString(R.string.rce_tab_task)) || TextUtils.equals(key, getContext().getString(R.string.rce_tab_t5t))) {
                    boolean isBD = num > 0;
                    if (itemInfo.isDot != isBD) {
                        itemInfo.isDot = isBD;
                    }
                }
                break;
            }
        }

        Log.d("1213", "refreshData: tag:" + key + " num:" + num + " refreshPosition:" + refreshPosition);
        // Redraws only the one matched cell, and only while the dialog is showing.
        if (adapter != null && refreshPosition >= 0 && refreshPosition < itemList.size() && isShowing()) {
            adapter.notifyItemChanged(refreshPosition);
        }
    }

    private static class MoreMenuAdapter extends BaseRecyclerAdapter<ItemInfo> {

        public MoreMenuAdapter(Collection<ItemInfo> models) {
            super(models);
        }

        @Override
        protected int getItemLayoutId(int i) {
            return R.layout.rce_adapter_main_all_dialog_menu;
        }

        @Override
        protected void bindData(RecyclerViewHolder recyclerViewHolder, int i, ItemInfo buttonInfo) {
            View viewRemindDot = recyclerViewHolder.getView(R.id.view_remind_dot);
            TextView tvBadgeView = recyclerViewHolder.getTextView(R.id.tv_badge_view);
            View flBadgeContent = recyclerViewHolder.getView(R.id.fl_badge_content);
            ImageView imageView = recyclerViewHolder.getImageView(R.id.iv_button_icon);
            TextView textView = recyclerViewHolder.getTextView(R.id.tv_button_text);
            imageView.setImageResource(buttonInfo.iconResId);
            textView.setText(buttonInfo.buttonText);
            // Zero or negative counts hide both indicators. Positive counts show either the dot
            // alone or the number badge; for example 5 shows "5" and 120 shows "99+".
            if (buttonInfo.unreadCount > 0) {
                if (buttonInfo.isDot) {
                    viewRemindDot.setVisibility(View.VISIBLE);
                    tvBadgeView.setVisibility(View.GONE);
                    flBadgeContent.setVisibility(View.GONE);
                } else {
                    viewRemindDot.setVisibility(View.GONE);
                    flBadgeContent.setVisibility(View.VISIBLE);
                    tvBadgeView.setVisibility(View.VISIBLE);
                    int unreadCount = buttonInfo.unreadCount;
                    if (unreadCount > 99) {
                        tvBadgeView.setText("99+");
                    } else {
                        tvBadgeView.setText(String.valueOf(unreadCount));
                    }
                }
            } else {
                viewRemindDot.setVisibility(View.GONE);
                tvBadgeView.setVisibility(View.GONE);
                flBadgeContent.setVisibility(View.GONE);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ItemInfo item, int position);
    }

    /**
     * One grid cell. key is stored, but the refresh methods in this class match on buttonText, not
     * key.
     */
    public static class ItemInfo {
        public int iconResId;
        public String buttonText;
        public String key;
        public int unreadCount;
        public boolean isDot;

        public ItemInfo(String key, int iconResId, String buttonText, int unreadCount, boolean isDot) {
            this.iconResId = iconResId;
            this.buttonText = buttonText;
            this.unreadCount = unreadCount;
            this.isDot = isDot;
            this.key = key;
        }
    }
}
