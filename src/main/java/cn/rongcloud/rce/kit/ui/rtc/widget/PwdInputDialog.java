/*
 * Modal password prompt built on the platform AlertDialog. Its content view is inflated and its
 * two buttons wired in onStart. OK rejects empty input with a toast and keeps the dialog open;
 * otherwise it passes the text to the listener and then cancels. Cancel closes the dialog first
 * and then notifies the listener. The window is sized to the screen width minus a fixed margin on
 * each side.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

public class PwdInputDialog extends android.app.AlertDialog {
    private final int mLayoutResId;
    private EditText etPwdInput;
    private TextView tvCancel;
    private TextView tvOk;
    private OnButtonClickedListener onButtonClickedListener;

    public PwdInputDialog(Context context) {
        super(context, R.style.rce_alertdialog_window);
        this.mLayoutResId = R.layout.dialog_pwd_input;
        // Back presses and outside taps don't close the dialog; only the two buttons do.
        setCancelable(false);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The view is inflated and rewired each time onStart runs, so every showing starts with a
        // fresh, empty input field.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(mLayoutResId, null);

        etPwdInput = (EditText) dialogView.findViewById(R.id.et_pwd_input);
        tvCancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
        tvOk = (TextView) dialogView.findViewById(R.id.tv_ok);

        tvCancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                cancel();
                if (onButtonClickedListener != null) {
                    onButtonClickedListener.onNegativeButtonClicked();
                }
            }
        });
        tvOk.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Only an empty string is rejected; whitespace-only input is passed on unchanged.
                String pwd = etPwdInput.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    ToastUtil.showToast(R.string.rce_online_meeting_need_pwd);
                    return;
                }
                if (onButtonClickedListener != null) {
                    onButtonClickedListener.onPositiveButtonClicked(pwd);
                }
                // The listener is called before cancel, while the dialog is still showing.
                cancel();
            }
        });
        setContentView(dialogView);

        WindowManager.LayoutParams dialogParams = getWindow().getAttributes();
        dialogParams.width = gePopupWidth();
        dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(dialogParams);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in this custom content view bring up
        // the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * The same margin is taken from both sides. For example, if the dimension resolves to 100 px
     * on a 1080 px wide screen, the width is 1080 − 2×100 = 880 px.
     */
    private int gePopupWidth() {
        int padding = (int) (getContext().getResources().getDimension(R.dimen.comm_dimen_size_40));
        return getScreenWidth() - (padding * 2);
    }

    /**
     * Returns the default display's full width in pixels, used as the base for the dialog width.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        return defaultDisplay.getWidth();
    }

    public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener) {
        this.onButtonClickedListener = onButtonClickedListener;
    }

    public interface OnButtonClickedListener {
        /**
         * Called when the positive button of the dialog is clicked.
         */
        void onPositiveButtonClicked(String content);

        /**
         * Called when the negative button of the dialog is clicked.
         */
        void onNegativeButtonClicked();
    }

}
