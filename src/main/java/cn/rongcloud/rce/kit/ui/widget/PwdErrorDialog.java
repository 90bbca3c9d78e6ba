/*
 * Shows a two-button dialog for a wrong password: a tip text, a left button and a find-password
 * button. The tip and left-button texts must be set through the setters before the dialog is first
 * shown, because onCreate reads them only once. Each button notifies the optional listener and
 * then dismisses the dialog.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

public class PwdErrorDialog extends AlertDialog {
    private Context context;
    private TextView tips;
    private TextView iKnow;
    private TextView findPwd;
    private String leftTip;
    private String title;
    private OnButtonClickedListener buttonClickedListener;
    public PwdErrorDialog(Context context) {
        super(context);
        this.context = context;
    }

    public PwdErrorDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    protected PwdErrorDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.rce_dialog_error_pwd);
        tips = findViewById(R.id.rce_pwd_errors);
        iKnow = findViewById(R.id.rce_pwd_know);
        findPwd = findViewById(R.id.rce_pwd_find);
        // getTitle here is this class's String getter, so the tip view shows the text given to
        // setTitle. It stays empty if setTitle was never called.
        tips.setText(getTitle());
        iKnow.setText(getLeftTip());
        iKnow.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(buttonClickedListener != null){
                    // The left button maps to the negative callback.
                    buttonClickedListener.onNegativeButtonClicked();
                }
                dismiss();
            }

        });

        findPwd.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(buttonClickedListener != null){
                    // The find-password button maps to the positive callback.
                    buttonClickedListener.onPositiveButtonClicked();
                }
                dismiss();
            }
        });
    }

    public String getTitle() {
        return title;
    }

    /**
     * A String argument picks this overload over the inherited CharSequence one. The text is only
     * stored for the tip view and is not shown as the window title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getLeftTip() {
        return leftTip;
    }

    public void setLeftTip(String leftTip) {
        this.leftTip = leftTip;
    }

    public void setButtonClickedListener(OnButtonClickedListener listener) {
        this.buttonClickedListener = listener;
    }

    public interface OnButtonClickedListener {
        void onPositiveButtonClicked();
        void onNegativeButtonClicked();
    }

}
