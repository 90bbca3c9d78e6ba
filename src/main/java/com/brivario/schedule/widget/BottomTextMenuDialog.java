/*
 * Shows a bottom sheet with a vertical list of text buttons and a cancel row. The constructor
 * stores the list and listener and sets the window to dim what is behind it. onCreate inflates the
 * layout and fills the list from a copy of the buttons. Clicking an item reports its position and
 * item to the listener and then dismisses the dialog. Clicking cancel calls the listener's dismiss
 * and then cancels the dialog.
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

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.brivario.schedule.R;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomTextMenuDialog extends BottomSheetDialog implements View.OnClickListener {

    private List<ButtonInfo> buttonInfoList;
    private BottomMenuAdapter bottomMenuAdapter;
    private RecyclerView recyclerView;
    private TextView tvCancel;
    private BottomDialogListener listener;

    /**
     * lastClickTime and lastClickViewId record the last click that isFastDoubleClick accepted, and
     * durTime is its window in milliseconds.
     */
    long lastClickTime;
    int lastClickViewId;
    final long durTime = 1000;

    public BottomTextMenuDialog(Context context, List<ButtonInfo> buttonInfoList, BottomTextMenuDialog.BottomDialogListener listener) {
        super(context, R.style.RceTheme_Translucent);
        this.buttonInfoList = buttonInfoList;
        this.listener = listener;
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Assigning flags replaces any existing window flags with FLAG_DIM_BEHIND alone, and a
        // dimAmount of 0.5 darkens the content behind by half.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        dialogWindow.setAttributes(lp);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_schedule_dialog_bottom);
        recyclerView = findViewById(R.id.recyclerView);
        tvCancel = findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);
        // The adapter gets a copy, so later changes to the caller's list do not reach the shown
        // rows until setButtonInfoList is called.
        bottomMenuAdapter = new BottomMenuAdapter(new ArrayList<>(buttonInfoList));
        bottomMenuAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<com.brivario.schedule.widget.ButtonInfo>() {
            @Override
            public void onItemClick(View itemView, com.brivario.schedule.widget.ButtonInfo item, int position) {
                if (listener != null) {
                    // The cast holds because the adapter's items come from buttonInfoList, whose
                    // elements are the nested ButtonInfo subclass.
                    listener.onItemClick(position, (ButtonInfo) item);
                }
                dismiss();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 1, getContext().getResources().getColor(R.color.rce_change_gray_line));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(bottomMenuAdapter);
        // Fewer than four rows wrap their content; with four or more, the list gets a fixed 223dp
        // height, so ten rows scroll inside it.
        if (bottomMenuAdapter.getItemCount() < 4){
            recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }else{
            recyclerView.getLayoutParams().height = DensityUtils.dp2px(223);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            if (listener != null) {
                listener.dismiss();
            }
            // Unlike dismiss(), cancel() also runs any cancel listener set on the dialog before it
            // closes.
            cancel();
        }
    }


    /**
     * For clicks on the same view at 0, 600 and 1100 ms, the second returns true and leaves the
     * stored time at 0. The third is 1100 ms after that stored time, so it returns false.
     */
    protected boolean isFastDoubleClick(int viewId) {
        long time = System.currentTimeMillis();
        // A repeated click on the same view within durTime counts as a double click
        if (lastClickViewId == viewId && Math.abs(time - lastClickTime) < durTime) {
            return true;
        }
        lastClickTime = time;
        lastClickViewId = viewId;
        return false;
    }


    public void setButtonInfoList(List<ButtonInfo> buttonInfoList) {
        this.buttonInfoList = buttonInfoList;
        // Before onCreate the adapter is still null, so only the field changes, and onCreate later
        // builds the adapter from the new list.
        if (bottomMenuAdapter != null){
            bottomMenuAdapter.resetDataSource(new ArrayList<>(buttonInfoList));
            bottomMenuAdapter.notifyDataSetChanged();
        }

    }

    public interface BottomDialogListener {
        void onItemClick(int index, BottomTextMenuDialog.ButtonInfo buttonInfo);

        void dismiss();
    }

    /**
     * Keeps public copies of the text and checked flag, alongside the values passed to the parent
     * constructor with null as its middle argument.
     */
    public static class ButtonInfo extends com.brivario.schedule.widget.ButtonInfo {
        public String buttonText;
        public boolean isChecked;

        public ButtonInfo(String buttonText, boolean isChecked) {
            super(buttonText, null, isChecked);
            this.buttonText = buttonText;
            this.isChecked = isChecked;
        }
    }

}
