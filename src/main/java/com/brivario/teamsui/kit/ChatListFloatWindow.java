/*
 * Shows a long-press menu for a chat list row: a snapshot image of the pressed row with a shadowed
 * list of Item actions beside it. Both entry points inflate the same layout and fill the list
 * through ItemListAdapter. Both then call countShowDirection, which stacks the list below the
 * snapshot when the row sits in the upper half of the screen and above it otherwise. The first
 * overload shows the result in a FloatWindow and cancels it after an item is chosen. The second
 * makes the layout the whole content of the given activity, and finishing that activity closes it.
 * Both vibrate when the menu appears.
 */
package com.brivario.teamsui.kit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.SystemUtil;

import com.gyf.immersionbar.ImmersionBar;
import com.brivario.teamsui.BlurryBgUtil;
import com.brivario.teamsui.R;
import com.brivario.teamsui.floatwindow.FloatWindow;
import com.brivario.teamsui.floatwindow.FloatWindowListener;
import com.brivario.teamsui.floatwindow.WindowConfig;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.widget.shadow.ShadowDrawable;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.utils.RongUtils;

import java.util.Collection;
import java.util.List;

public class ChatListFloatWindow {

    /**
     * Requires longClickView to be attached and laid out, since its screen position and current
     * width and height drive both placement and the snapshot. The activity state is checked again
     * before the window is attached and before it is shown, so nothing appears once the activity
     * is finishing or destroyed.
     */
    public static void onLongClick(Activity activity, View longClickView, List<Item> items, RecyclerViewHolder.OnItemClickListener<Item> listener) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            FloatWindow floatWindow = new FloatWindow();

            boolean toDown;
            int[] location = new int[2];
            longClickView.getLocationOnScreen(location);
            View contentView = LayoutInflater.from(activity).inflate(R.layout.view_chatlist_longclick, null);
            ConstraintLayout rootView = contentView.findViewById(R.id.rootview_floatwindow);
            ImageView ivShot = contentView.findViewById(R.id.iv_viewshot);
            RecyclerView rvList = contentView.findViewById(R.id.rv_list);
            // The snapshot and the list get the same background color, an 8dp corner radius, a 4dp
            // shadow and no shadow offset.
            ShadowDrawable.setShadowDrawable(ivShot, 0, activity.getResources().getColor(com.brivario.resource.R.color.qf_color_float_window_bg), RongUtils.dip2px(8), activity.getResources().getColor(com.brivario.resource.R.color.qf_color_float_window_shadow_color), RongUtils.dip2px(4), 0,0);
            ShadowDrawable.setShadowDrawable(rvList, 0, activity.getResources().getColor(com.brivario.resource.R.color.qf_color_float_window_bg), RongUtils.dip2px(8), activity.getResources().getColor(com.brivario.resource.R.color.qf_color_float_window_shadow_color), RongUtils.dip2px(4), 0 , 0);
            ivShot.setImageBitmap(BlurryBgUtil.captureView(longClickView, longClickView.getWidth(), longClickView.getHeight(), RongUtils.dip2px(8)));
            rvList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
            ItemListAdapter adapter = new ItemListAdapter(items);
            rvList.setAdapter(adapter);
            // Example: on a 2400px-high screen, a row whose top is at y=1000 gives 1000 <= 1200,
            // so the list opens below it; a row at y=1500 opens the list above.
            if (location[1] <= RongUtils.getScreenHeight() / 2) {
                toDown = true;
            } else {
                toDown = false;
            }
            countShowDirection(rootView, toDown);

            WindowConfig.Builder builder = new WindowConfig.Builder()
                    .setBlurType(WindowConfig.BlurType.NORMAL)
                    .setContentView(contentView)
                    .setPositionX(0);
            if (toDown) {
                // The status bar height is taken off the row's screen y, so the window's top,
                // where the snapshot sits in this case, starts at the row's top.
                builder.setPositionY(location[1] - ImmersionBar.getStatusBarHeight(activity));
            } else {
                builder.setPositionY(location[1] - rvList.getHeight() - ImmersionBar.getStatusBarHeight(activity));
            }

            WindowConfig windowConfig = builder.build();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                floatWindow.initWindow(activity, windowConfig);
                floatWindow.setFloatDialogListener(new FloatWindowListener() {
                    @Override
                    public void onShow() {
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            if (!toDown) {
                                // Once shown, the upward window is moved to a y computed from the
                                // item count, taking 44dp per row plus 4dp. Example at 3px per dp
                                // with 3 items, a row at y=1500 and a 72px status bar: 1500 -
                                // 132*3 - 12 - 72 = 1020.
                                floatWindow.moveTo(0, location[1] - RongUtils.dip2px(44) * items.size() - RongUtils.dip2px(4) - ImmersionBar.getStatusBarHeight(activity));
                            }
                        }
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    floatWindow.show();
                    SystemUtil.startVibrate(activity);
                }

                // The click handler is attached after show. It forwards the choice first and then
                // cancels the window, so the menu closes after every selection, even with a null
                // listener.
                adapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<Item>() {
                    @Override
                    public void onItemClick(View v, Item data, int pos) {
                        if (listener != null) {
                            listener.onItemClick(v, data, pos);
                        }
                        floatWindow.cancel();
                    }
                });
            }
        }
    }

    /**
     * This overload does no activity-state check and replaces the activity's entire content view,
     * so the activity itself acts as the popup; the caller supplies the row's screen location and
     * the snapshot bitmap.
     */
    public static void onLongClick(Activity activity, int[] location, Bitmap bitmap,List<Item> items, RecyclerViewHolder.OnItemClickListener<Item> listener) {
        boolean toDown;
        View contentView = LayoutInflater.from(activity).inflate(R.layout.view_chatlist_longclick, null);
        activity.setContentView(contentView);
        ConstraintLayout rootView = contentView.findViewById(R.id.rootview_floatwindow);
        ImageView ivShot = contentView.findViewById(R.id.iv_viewshot);
        RecyclerView rvList = contentView.findViewById(R.id.rv_list);
        ShadowDrawable.setShadowDrawable(ivShot, 0, activity.getResources().getColor(com.brivario.resource.R.color.qf_color_float_window_bg), RongUtils.dip2px(8), activity.getResources().getColor(com.brivario.resource.R.color.qf_color_float_window_shadow_color), RongUtils.dip2px(4), 0,0);
        ShadowDrawable.setShadowDrawable(rvList, 0, activity.getResources().getColor(com.brivario.resource.R.color.qf_color_float_window_bg), RongUtils.dip2px(8), activity.getResources().getColor(com.brivario.resource.R.color.qf_color_float_window_shadow_color), RongUtils.dip2px(4), 0 , 0);
        ivShot.setImageBitmap(bitmap);
        rvList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        ItemListAdapter adapter = new ItemListAdapter(items);
        rvList.setAdapter(adapter);
        if (location[1] <= RongUtils.getScreenHeight() / 2) {
            toDown = true;
        } else {
            toDown = false;
        }
        countShowDirection(rootView, toDown);
        // Placement here uses root padding instead of a window position. Both sides get 14dp. The
        // top gets the row's y, or in the upward case that y less 44dp per item and 4dp, which is
        // the sum the first overload uses, but without the status bar subtraction.
        if (!toDown) {
            rootView.setPadding(RongUtils.dip2px(14),location[1] - RongUtils.dip2px(44) * items.size() - RongUtils.dip2px(4),RongUtils.dip2px(14),0);
        } else {
            rootView.setPadding(RongUtils.dip2px(14),location[1],RongUtils.dip2px(14),0);
        }
        SystemUtil.startVibrate(activity);
        adapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<Item>() {
            @Override
            public void onItemClick(View v, Item data, int pos) {
                // Hiding the content before calling the listener removes the menu from view at
                // once; the activity stays open unless the listener finishes it.
                contentView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onItemClick(v, data, pos);
                }
            }
        });
        // A tap on the inflated root finishes the activity, which dismisses the menu without a
        // choice.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * Rebuilds only the TOP constraints of the two views. It clears both, then chains them so that
     * whichever comes first sits at the parent's top and the other hangs under it. Relies on
     * rootView holding views with ids rv_list and iv_viewshot, since the set is cloned from it and
     * applied back.
     */
    private static void countShowDirection(ConstraintLayout rootView, boolean toDown) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootView);
        constraintSet.clear(R.id.rv_list, ConstraintSet.TOP);
        constraintSet.clear(R.id.iv_viewshot, ConstraintSet.TOP);
        if (toDown) {
            constraintSet.connect(R.id.rv_list, ConstraintSet.TOP, R.id.iv_viewshot, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.iv_viewshot, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        } else {
            constraintSet.connect(R.id.rv_list, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(R.id.iv_viewshot, ConstraintSet.TOP, R.id.rv_list, ConstraintSet.BOTTOM);
        }
        constraintSet.applyTo(rootView);
    }

    static class ItemListAdapter extends BaseRecyclerAdapter<Item> {

        public ItemListAdapter(Collection<Item> datas) {
            super(datas);
        }

        @Override
        protected int getItemLayoutId(int viewType) {
            return R.layout.itam_chatlist_longclick;
        }

        @Override
        protected void bindData(RecyclerViewHolder holder, int position, Item item) {
            // Binding is skipped when the holder's context is no longer valid, leaving that row
            // unbound.
            if (!SystemUtil.checkContextValid(holder.getContext())) {
                return;
            }
            ImageView ivIcon = holder.getImageView(R.id.iv_icon);
            TextView tvText = holder.getTextView(R.id.tv_text);
            // A non-zero resource id wins over the URL; when neither is set, no image call is made
            // for the row.
            if (item.getIconResId() != 0) {
                ivIcon.setImageResource(item.getIconResId());
            } else if (!TextUtils.isEmpty(item.getIconUrl())) {
                RongConfigCenter.featureConfig().getKitImageEngine().loadImage(holder.getContext(), item.getIconUrl(), ivIcon);
            }
            tvText.setText(item.getText());

        }
    }

    /**
     * Menu entry data: an iconResId of 0 means no resource icon, and only then is the URL used;
     * iconUrl can be set only through its setter.
     */
    public static class Item {
        int iconResId;
        String text;
        String iconUrl;

        public Item(int iconResId, String text) {
            this.iconResId = iconResId;
            this.text = text;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getIconResId() {
            return iconResId;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getText() {
            return text;
        }
    }

}
