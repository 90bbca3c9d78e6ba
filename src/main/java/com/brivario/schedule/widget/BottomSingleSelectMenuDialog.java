/*
 * Shows a dimmed bottom sheet of ButtonInfo rows where a single tap picks an item. The row's
 * position and data go to the listener's onItemClick, then the dialog closes, so the shared
 * layout's Confirm button is hidden. Cancel calls the listener's dismiss before cancelling.
 * setSelectedItem marks a preselected row through the adapter's single-value matching, but only
 * once onCreate has built the adapter.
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

import java.util.List;

public class BottomSingleSelectMenuDialog extends BottomSheetDialog implements NoDoubleClickListener {

    private RecyclerView recyclerView;
    private TextView tvCancel;
    private TextView tvConfirm;
    private BottomMenuAdapter bottomMenuAdapter;
    private List<ButtonInfo> buttonInfoList;
    private BottomDialogListener listener;

    public BottomSingleSelectMenuDialog(Context context, List<ButtonInfo> buttonInfoList, BottomDialogListener listener) {
        // Dimming is set in the constructor so it applies from the first show, and FLAG_DIM_BEHIND
        // replaces any other window flags.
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
        tvCancel.setOnClickListener(this);
        tvConfirm = findViewById(R.id.tv_confirm);
        // Confirm is hidden because tapping a row already completes the choice.
        tvConfirm.setVisibility(View.GONE);
        bottomMenuAdapter = new BottomMenuAdapter(buttonInfoList);
        bottomMenuAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<ButtonInfo>() {
            @Override
            public void onItemClick(View itemView, ButtonInfo itemData, int position) {
                // The listener hears the choice before the dialog closes. This dialog-level
                // dismiss does not call the listener's dismiss, which is reserved for Cancel.
                if (listener != null){
                    listener.onItemClick(position, itemData);
                }
                dismiss();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL, 1,
                getContext().getResources().getColor(R.color.rce_change_gray_line));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(bottomMenuAdapter);
        // With fewer than four rows the list wraps its content; with more it is held at 223 dp and
        // scrolls.
        if (bottomMenuAdapter.getItemCount() < 4) {
            recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            recyclerView.getLayoutParams().height = DensityUtils.dp2px(223);
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Only the Cancel id is handled, since the hidden confirm view never receives a click
        // listener here.
        if (v.getId() == R.id.tv_cancel){
            if (listener != null){
                listener.dismiss();
            }
            cancel();
        }
    }

    /**
     * Ignored before onCreate. Afterwards it checks rows with an equal value; for an empty value
     * it clears every row and checks the first row only if its value matches.
     */
    public void setSelectedItem(ButtonInfo selectedItem) {
        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.setSelectedItem(selectedItem);
        }
    }

    // The duration of the shortest interval for continuous click events
    final long durTime = 1000;
    // Record the last click Time
    long lastClickTime;
    // record the last view id
    int lastClickViewId;

    /**
     * True when the same id repeats within 1000 ms of the last recorded click; a repeat does not
     * move the recorded time. Clicks at 0, 600 and 1200 ms give false, true, false.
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
     * Swaps the adapter's rows only after onCreate; before that the stored list is simply what the
     * adapter is built from.
     */
    public void setButtonInfoList(List<ButtonInfo> buttonInfoList) {
        this.buttonInfoList = buttonInfoList;
        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.resetDataSource(buttonInfoList);
            bottomMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * onItemClick fires once per pick just before the dialog closes, and dismiss fires only from
     * Cancel.
     */
    public interface BottomDialogListener{
        void onItemClick(int position, ButtonInfo itemData);
        void dismiss();
    }

}
