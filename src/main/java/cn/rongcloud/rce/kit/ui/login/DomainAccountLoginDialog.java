/*
 * Modal dialog that asks for a domain account password and hands it back through
 * OnButtonClickedListener. onStart inflates and wires the content view, sizes the window to the
 * screen width minus a margin on each side, and lets the input show the soft keyboard. OK with
 * empty input shows a toast and keeps the dialog open; otherwise the listener gets the text and
 * the dialog is cancelled. Cancel closes the dialog first, then notifies the listener.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

public class DomainAccountLoginDialog extends AlertDialog {
    private EditText etPwdInput;
    private TextView tvCancel;
    private TextView tvOk;
    private final int mLayoutResId = R.layout.dialog_domain_account_login_input;
    private OnButtonClickedListener onButtonClickedListener;

    public DomainAccountLoginDialog(Context context) {
        super(context, R.style.rce_alertdialog_window);
        // With cancelable false, the back key does not close the dialog, so the two buttons are
        // the way out.
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        // Views are inflated in onStart, so each start of the dialog builds a fresh layout and
        // earlier input is not kept.
        super.onStart();

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(mLayoutResId, null);
        etPwdInput = view.findViewById(R.id.et_pwd_input);
        tvCancel = view.findViewById(R.id.tv_cancel);
        tvOk = view.findViewById(R.id.tv_ok);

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
                String pwd = etPwdInput.getText().toString();
                // Only empty input is rejected; text made of spaces passes through as typed.
                if (TextUtils.isEmpty(pwd)) {
                    ToastUtil.showToast(R.string.rce_please_enter_domain_account);
                } else {
                    // The listener is called before cancel(), so it receives the password while
                    // the dialog is still showing.
                    if (onButtonClickedListener != null) {
                        onButtonClickedListener.onPositiveButtonClicked(pwd);
                    }
                    cancel();
                }
            }
        });
        setContentView(view);

        // 设置window布局参数
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getPopupWidth();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        // 清除该标志以便输入框可弹出软键盘
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    private int getPopupWidth() {
        Context context = getContext();
        int margin = (int)context.getResources().getDimension(R.dimen.comm_dimen_size_40);
        int screenWidth = getScreenWidth();
        // Width is the screen width minus the margin on both sides; e.g. a margin resolving to 120
        // px on a 1080 px screen gives 1080 - 240 = 840 px.
        screenWidth = screenWidth - margin * 2;
        return screenWidth;
    }
    private int getScreenWidth() {
        Context context = getContext();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns the display width in pixels, the same unit getDimension returns, so the
        // subtraction in getPopupWidth is consistent.
        return manager.getDefaultDisplay().getWidth();
    }

    public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener) {
        this.onButtonClickedListener = onButtonClickedListener;
    }

    public interface OnButtonClickedListener {
        void onPositiveButtonClicked(String pwd);
        void onNegativeButtonClicked();
    }
}
