/*
 * Shows a dimmed bottom sheet of ButtonInfo rows where the user ticks several rows and then
 * confirms or cancels. onCreate hands the constructor's list to a BottomMenuAdapter. Tapping a row
 * flips that row's isChecked flag, and Confirm walks buttonInfoList to collect the flagged items
 * for the listener's onConfirm, so those flags are the only selection state. Cancel calls the
 * listener's dismiss before closing. The adapter-backed setters take effect only once onCreate has
 * run.
 */
package com.brivario.schedule.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.brivario.schedule.R;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomMultiSelectMenuDialog extends BottomSheetDialog implements NoDoubleClickListener {

    private RecyclerView recyclerView;
    private TextView tvCancel;
    private TextView tvConfirm;
    private BottomMenuAdapter bottomMenuAdapter;
    private List<ButtonInfo> buttonInfoList;
    private BottomDialogListener listener;

    public BottomMultiSelectMenuDialog(Context context, List<ButtonInfo> buttonInfoList, BottomDialogListener listener) {
        // Dimming is set on the window in the constructor so it is in place before the first show.
        // Assigning flags replaces any existing window flags with FLAG_DIM_BEHIND alone.
        super(context, R.style.RceTheme_Translucent);
        this.buttonInfoList = buttonInfoList;
        this.listener = listener;
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        //背景不全透明
        params.dimAmount = 0.5f;
        window.setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_schedule_dialog_bottom);
        recyclerView = findViewById(R.id.recyclerView);
        tvCancel = findViewById(R.id.tv_cancel);
        // Both buttons use this dialog as their click listener, and onNoDoubleClick tells them
        // apart by view id.
        tvCancel.setOnClickListener(this);
        tvConfirm = findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(this);
        bottomMenuAdapter = new BottomMenuAdapter(buttonInfoList);
        bottomMenuAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<ButtonInfo>() {
            @Override
            public void onItemClick(View itemView, ButtonInfo itemData, int position) {
                // The toggle changes the ButtonInfo in place, so a second tap on the same row
                // unticks it; Confirm later reads this flag.
                itemData.isChecked = !itemData.isChecked;
                buttonInfoList.set(position, itemData);
                bottomMenuAdapter.notifyDataSetChanged();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL, 1,
                getContext().getResources().getColor(R.color.rce_change_gray_line));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(bottomMenuAdapter);
        // With up to three rows the list wraps its content; with four or more it gets a fixed 223
        // dp height and scrolls inside it.
        if (bottomMenuAdapter.getItemCount() < 4) {
            recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            recyclerView.getLayoutParams().height = DensityUtils.dp2px(223);
        }
    }


    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.tv_cancel){
            if (listener != null){
                listener.dismiss();
            }
            cancel();
        } else if (v.getId() == R.id.tv_confirm){
            // Only rows whose isChecked is true are collected, in list order. If nothing is
            // ticked, the listener still receives an empty list.
            List<ButtonInfo> buttonInfoList = this.buttonInfoList;
            List<ButtonInfo> selectedItems = new ArrayList<>();
            for (ButtonInfo buttonInfo : buttonInfoList) {
                if (buttonInfo.isChecked) {
                    selectedItems.add(buttonInfo);
                }
            }
            if (listener != null){
                listener.onConfirm(selectedItems);
            }
            cancel();
        }
    }

    /**
     * Does nothing until onCreate has built the adapter. After that it marks rows whose values
     * appear in selectedItems as checked, without clearing any others.
     */
    public void setSelectedItem(List<ButtonInfo> selectedItems) {
        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.setSelectedItems(selectedItems);
        }
    }

    // The duration of the shortest interval for continuous click events
    final long durTime = 1000;
    // Record the last click Time
    long lastClickTime;
    // record the last view id
    int lastClickViewId;

    /**
     * Returns true when the same view id is clicked again within durTime (1000 ms) of the last
     * recorded click, and a rejected click leaves the record unchanged. Clicks at 0 ms and 600 ms
     * on one id give false, then true. A third click at 1200 ms gives false, since it is measured
     * from 0.
     */
    protected boolean isFastDoubleClick(int id) {
        long currentTime = System.currentTimeMillis();
        // Determine if the view ids are the same and if the operation is fast
        if (lastClickViewId == id && Math.abs(currentTime - lastClickTime) < durTime) {
            return true;
        }
        lastClickTime = currentTime;
        lastClickViewId = id;
        return false;
    }

    /**
     * Replaces the list that Confirm reads. The adapter's rows are swapped only if onCreate has
     * already run; otherwise the new list is used when the adapter is built.
     */
    public void setButtonInfoList(List<ButtonInfo> buttonInfoList) {
        this.buttonInfoList = buttonInfoList;
        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.resetDataSource(buttonInfoList);
            bottomMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * onConfirm receives the ticked items when Confirm is pressed, and dismiss is called only from
     * Cancel.
     */
    public interface BottomDialogListener{
        void onConfirm(List<ButtonInfo> selectedItems);
        void dismiss();
    }

}
