/*
 * Shows a fixed notice dialog whose two buttons both simply dismiss it, with no callback to the
 * caller. The layout is built in onCreate, and the window is sized to the screen width less a
 * margin on each side.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

public class CannotForwardMessageDialog extends AlertDialog{
    private Context context;
    public CannotForwardMessageDialog(Context context) {
        super(context);
        this.context =context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate runs once per dialog instance, so the content view is built only the first time
        // the dialog is shown.
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.rce_dialog_cannot_forward, null);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tvSure = (TextView) view.findViewById(R.id.tv_sure);

        tvCancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismiss();
            }
        });

        tvSure.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismiss();
            }
        });

        setContentView(view);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        int paddings = (int) context.getResources().getDimension(R.dimen.rce_dimen_size_40);
        // For a 1080 px display with a margin resolving to 120 px, the width is 1080 - 240 = 840
        // px, and the height wraps the content.
        params.width = getScreenWidth() - 2 * paddings;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
    }

    /**
     * Width in pixels of the default display.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }
}
