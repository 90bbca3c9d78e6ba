/*
 * Bottom sheet that lists ButtonInfo entries in a vertical RecyclerView with dividers, plus a
 * cancel button. The constructor stores the list and listener and dims the screen behind the
 * sheet. onCreate builds the adapter, so setButtonGravity must be called before the dialog is
 * first shown to affect the rows. A row tap is filtered for fast repeats per position, forwarded
 * to the listener, and then dismisses the sheet. The cancel button notifies the listener's
 * dismiss() and then cancels.
 */
package cn.rongcloud.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.R;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.List;

public class BottomMenuDialogNew extends BottomSheetDialog implements NoDoubleClickListener {

    private TextView tvCancel;
    private RecyclerView recyclerView;
    private List<ButtonInfo> buttonInfoList;
    private BottomDialogListener listener;
    private int buttonGravity = Gravity.NO_GRAVITY;

    /**
     * The list is kept by reference and only read when onCreate builds the adapter.
     */
    public BottomMenuDialogNew(@NonNull Context context, List<ButtonInfo> buttonInfoList, BottomDialogListener listener) {
        super(context,R.style.RceTheme_Translucent);
        this.buttonInfoList = buttonInfoList;
        this.listener = listener;
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Plain assignment replaces every existing window flag with FLAG_DIM_BEHIND alone. The
        // dimAmount of 0.5 darkens what lies behind the sheet by half.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        window.setAttributes(params);
        this.setCanceledOnTouchOutside(true);
        this.setDismissWithAnimation(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dialog_bottom_new);
        recyclerView = findViewById(R.id.recyclerView);
        tvCancel = findViewById(R.id.tv_cancel);
        // The dialog itself is the click listener, so this button's taps arrive in
        // onNoDoubleClick.
        tvCancel.setOnClickListener(this);

        BottomMenuAdapter adapter = new BottomMenuAdapter(buttonInfoList);
        adapter.setGravity(getButtonGravity());
        adapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<ButtonInfo>() {
            @Override
            public void onItemClick(View itemView, ButtonInfo item, int position) {
                // Returns early when KeyBoardUtil reports a fast repeat for this row's key, the
                // position as text. Repeats are therefore tracked per row.
                if(KeyBoardUtil.isFastDoubleClick(position + "")) return;
                if(listener != null)listener.onItemClick(item,position);
                // Runs after the callback, so the listener acts while the sheet is still showing.
                dismiss();
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(),
                LinearLayoutManager.VERTICAL,getContext().getResources().getDimensionPixelSize(R.dimen.comm_dimen_size_1),
                getContext().getResources().getColor(R.color.color_divider_line));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Only the cancel button is wired to this listener; the id check keeps other views from
        // triggering it.
        if(v.getId() == R.id.tv_cancel){
            if(listener != null)listener.dismiss();
            // Dialog.cancel runs any OnCancelListener and then dismisses.
            cancel();
        }
    }

    public static class ButtonInfo{
        public int iconResId;
        public String buttonText;

        public ButtonInfo(int iconResId, String buttonText) {
            this.iconResId = iconResId;
            this.buttonText = buttonText;
        }
    }

    /**
     * dismiss() is called only for the cancel button, not for row taps or touches outside the
     * sheet.
     */
    public interface BottomDialogListener{
        void onItemClick(BottomMenuDialogNew.ButtonInfo item, int position);

        void dismiss();
    }

    public int getButtonGravity() {
        return buttonGravity;
    }

    /**
     * Read once in onCreate; changes made after the first show do not reach the adapter.
     */
    public void setButtonGravity(int buttonGravity) {
        this.buttonGravity = buttonGravity;
    }
}
