/*
 * Shows a bottom-sheet menu with one row per ButtonInfo, built from a copy of the list that was
 * passed in. The constructor dims the window and stores the listener. onCreate inflates the layout
 * and connects BottomMenuAdapter to a vertical RecyclerView. Tapping a row reports the item and
 * its position to the listener, then dismisses the sheet. The close button calls listener.dismiss
 * and then cancels the dialog.
 */
package cn.rongcloud.rce.kit.ui.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.rce.kit.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BottomMenuCloudDocDialog extends BottomSheetDialog implements View.OnClickListener {

    private RecyclerView recyclerView;
    private BottomMenuAdapter bottomMenuAdapter;
    private BottomDialogListener listener;
    /**
     * Holds its own copy of the rows, so later changes to the caller's list do not change the
     * menu.
     */
    private List<ButtonInfo> buttonInfoList = new ArrayList<>();

    public BottomMenuCloudDocDialog(Context context, List<ButtonInfo> buttonInfos, BottomDialogListener listener) {
        super(context, R.style.RceTheme_Translucent);
        this.listener = listener;

        Window window = this.getWindow();
        //dim of window
        WindowManager.LayoutParams params = window.getAttributes();
        // Assigning flags leaves FLAG_DIM_BEHIND as the only window flag, so the 0.5 dimAmount set
        // next is applied behind the sheet.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        window.setAttributes(params);

        setCanceledOnTouchOutside(true); //点击外部，自动消失
        setDismissWithAnimation(true);
        buttonInfoList.clear();
        buttonInfoList.addAll(buttonInfos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dialog_bottom_clouddoc);
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        recyclerView = findViewById(R.id.recyclerView);

        bottomMenuAdapter = new BottomMenuAdapter(buttonInfoList);
        bottomMenuAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<ButtonInfo>() {
            @Override
            public void onItemClick(View itemView, ButtonInfo item, int position) {
                // The repeat-tap check is keyed by the button text, so rows that share the same
                // text also share the same guard.
                if (KeyBoardUtil.isFastDoubleClick(item.buttonText)) {
                    return;
                }
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
                // The dialog closes only after the listener has handled the tap.
                dismiss();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(bottomMenuAdapter);

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_close) {
            if (listener != null) {
                listener.dismiss();
            }
            // cancel, unlike dismiss, also fires any cancel listener on the dialog before it
            // closes.
            cancel();
        }
    }

    /**
     * A single menu row: an optional drawable resource and the label shown for it.
     */
    public static class ButtonInfo {
        public int iconResId;
        public String buttonText;

        public ButtonInfo(int iconResId, String buttonText) {
            this.iconResId = iconResId;
            this.buttonText = buttonText;
        }
    }

    /**
     * dismiss is called only from the close button; row taps and touches outside the sheet do not
     * call it.
     */
    public interface BottomDialogListener {
        void onItemClick(ButtonInfo buttonInfo, int position);

        void dismiss();
    }

    /**
     * Binds each ButtonInfo to the shared menu row layout, with content aligned to the left and
     * centred vertically.
     */
    class BottomMenuAdapter extends BaseRecyclerAdapter<ButtonInfo> {

        public BottomMenuAdapter(Collection<ButtonInfo> collection) {
            super(collection);
        }

        @Override
        protected int getItemLayoutId(int viewType) {
            return R.layout.rce_adapter_rce_dialog_menu;
        }

        @Override
        protected void bindData(RecyclerViewHolder holder, int position, ButtonInfo item) {
            RelativeLayout view = holder.findViewById(R.id.view);
            view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            ImageView ivButtonIcon = holder.getImageView(R.id.iv_button_icon);
            TextView tvButtonText = holder.getTextView(R.id.tv_button_text);
            View bottomLine = holder.getView(R.id.bottom_line);
            // An iconResId of 0 leaves the ImageView untouched rather than clearing it.
            if (item.iconResId != 0) {
                ivButtonIcon.setImageResource(item.iconResId);
            }
            tvButtonText.setText(item.buttonText);
            // Only the last row hides its divider; with 3 items, rows 0 and 1 show it and row 2
            // does not.
            if (position == getItemCount() - 1) {
                bottomLine.setVisibility(View.GONE);
            } else {
                bottomLine.setVisibility(View.VISIBLE);
            }
        }
    }
}
