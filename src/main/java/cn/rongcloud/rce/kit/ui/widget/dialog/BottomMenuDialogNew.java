/*
 * Shows a list of ButtonInfo entries in a bottom sheet, with a cancel text below the list, and
 * reports the tapped entry or the cancel to a BottomDialogListener. The constructor stores the
 * list and listener and dims the window. onCreate runs when the dialog is first shown; it inflates
 * the layout and hands the list to a BottomMenuAdapter, along with the gravity set through
 * setButtonGravity. Tapping a row reports it and closes the dialog, and tapping the cancel text
 * calls the listener's dismiss and then cancels.
 */
package cn.rongcloud.rce.kit.ui.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.rce.kit.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.List;

/**
 * 底部按钮对话框
 */
public class BottomMenuDialogNew extends BottomSheetDialog implements View.OnClickListener {

    private List<ButtonInfo> buttonInfoList;
    private TextView tvCancel;
    private RecyclerView recyclerView;

    private BottomDialogListener listener;
    private int buttonGravity = Gravity.NO_GRAVITY;


    public BottomMenuDialogNew(Context context, List<ButtonInfo> buttonInfoList, BottomDialogListener listener) {
        super(context, R.style.RceTheme_Translucent);
        this.buttonInfoList = buttonInfoList;
        this.listener = listener;
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Assigning instead of OR-ing replaces every flag the window already had with
        // FLAG_DIM_BEHIND alone, and dimAmount 0.5 darkens the content behind the sheet by half.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        window.setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dialog_bottom_new);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);

        BottomMenuAdapter adapter = new BottomMenuAdapter(buttonInfoList);
        // The gravity is read only here, so setButtonGravity takes effect only if it is called
        // before the dialog is first shown.
        adapter.setGravity(getButtonGravity());
        adapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<ButtonInfo>() {
            @Override
            public void onItemClick(View itemView, ButtonInfo item, int position) {
                // The listener may be null; the dialog still closes after a tap.
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
                dismiss();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration=new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL,
                getContext().getResources().getDimensionPixelSize(R.dimen.comm_dimen_size_1), getContext().getResources().getColor(R.color.color_divider_line));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }


    public interface BottomDialogListener {
        void onItemClick(ButtonInfo item, int position);

        /**
         * This dialog calls it only when the cancel text is tapped, not after an item is picked.
         */
        void dismiss();
    }


    public static class ButtonInfo {
        public int iconResId;
        public String buttonText;

        public ButtonInfo(int iconResId, String buttonText) {
            this.iconResId = iconResId;
            this.buttonText = buttonText;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.tv_cancel) {
            if (listener != null) {
                listener.dismiss();
            }
            cancel();
        }
    }

    long lastClickTime;
    int lastClickViewId;
    final long durTime = 1000;

    /**
     * Returns true when the same view id is clicked again less than durTime (1000 ms) after the
     * recorded click. A true result does not update the record, so the window is measured from the
     * first click. Example: view 7 clicked at 0 ms, again at 600 ms gives true, and at 1100 ms
     * gives false and is recorded.
     */
    protected boolean isFastDoubleClick(int viewId) {
        long time = System.currentTimeMillis();
        if (lastClickViewId == viewId) {
            if (Math.abs(time - lastClickTime) < durTime) {
                return true;
            }
        }
        lastClickTime = time;
        lastClickViewId = viewId;
        return false;
    }

    public int getButtonGravity() {
        return buttonGravity;
    }

    public void setButtonGravity(int buttonGravity) {
        this.buttonGravity = buttonGravity;
    }
}
