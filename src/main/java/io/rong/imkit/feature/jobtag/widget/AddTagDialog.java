/*
 * Collects a tag name and an application reason in a dialog that cannot be cancelled, then hands
 * both, with a preset type id, to a listener. Callers set the default name, the id and the
 * listener before show(), because onStart reads them when it inflates and wires up the layout. A
 * non-empty default name locks the name field and moves focus to the reason field; otherwise the
 * name field is editable and gets the focus. OK checks both fields before it calls the listener
 * and dismisses the dialog; Cancel calls the listener without any checks.
 */
package io.rong.imkit.feature.jobtag.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.utils.KeyboardUtils;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.R;
import io.rong.imkit.utils.RongUtils;

public class AddTagDialog extends AlertDialog
{
    private EditText etTagName;
    private EditText etTagApplyReason;

    /**
     * Empty or null means the user types the name; any other value is shown read-only.
     */
    private String defaultTagName = "";
    /**
     * Passed back as the first argument of onPositiveButtonClicked; it stays 0 if setDefaultTagID
     * is never called.
     */
    private int defaultTagID;
    private OnPromptButtonClickedListener mPromptButtonClickedListener;

    public AddTagDialog(Context context)
    {
        super(context, R.style.rce_alertdialog_window);
        // The back key and touches outside do not close the dialog, so only the two buttons
        // dismiss it.
        setCancelable(false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_layout_jobtag_apply, null);

        etTagName = view.findViewById(R.id.et_tag_name);
        etTagApplyReason = view.findViewById(R.id.et_tag_apply_reason);

        if (!TextUtils.isEmpty(defaultTagName)) {
            etTagName.setText(defaultTagName);
            etTagName.setEnabled(false);

            // Posted 300 ms ahead, so it runs after onStart has returned and setContentView has
            // attached the layout.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    etTagApplyReason.requestFocus();
                    KeyboardUtils.showSoftInput(etTagApplyReason);
                }
            }, 300);
        }else {
            etTagName.setEnabled(true);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    etTagName.requestFocus();
                    KeyboardUtils.showSoftInput(etTagName);
                }
            }, 300);
        }

        TextView positiveButton = (view.findViewById(cn.rongcloud.common.R.id.popup_dialog_button_ok));
        TextView negativeButton = (view.findViewById(cn.rongcloud.common.R.id.popup_dialog_button_cancel));

        positiveButton.setOnClickListener(new NoDoubleClickListener()
        {
            @Override
            public void onNoDoubleClick(View v)
            {
                String tagName = etTagName.getText().toString();
                String tagApplyReason = etTagApplyReason.getText().toString();

                // The name is checked before the reason. The first empty field shows a toast and
                // returns, leaving the dialog open with its text intact.
                if (TextUtils.isEmpty(tagName)) {
                    ToastUtil.showToast(R.string.qf_txt_set_tag_name);
                    return;
                }

                if (TextUtils.isEmpty(tagApplyReason)) {
                    ToastUtil.showToast(R.string.qf_txt_enter_application_reason);
                    return;
                }

                if (mPromptButtonClickedListener != null) {
                    // The listener runs before the keyboard is closed and the dialog is dismissed.
                    mPromptButtonClickedListener.onPositiveButtonClicked(defaultTagID, tagName, tagApplyReason);
                }

                // Both fields are closed because either one may hold the focus.
                KeyboardUtils.forceCloseKeyboard(etTagName);
                KeyboardUtils.forceCloseKeyboard(etTagApplyReason);
                dismiss();
            }
        });

        negativeButton.setOnClickListener(new NoDoubleClickListener()
        {
            @Override
            public void onNoDoubleClick(View v)
            {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                KeyboardUtils.forceCloseKeyboard(etTagName);
                KeyboardUtils.forceCloseKeyboard(etTagApplyReason);
                dismiss();
            }
        });

        setContentView(view);
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Example: a 1080 px screen with a 60 px margin dimension gives 1080 - 120 = 960 px.
        lp.width = gePopupWidth();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        // With this flag set, the window does not interact with the input method; clearing it lets
        // the soft keyboard open for the two EditTexts.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public void setDefaultTagID(int defaultTagID) {
        this.defaultTagID = defaultTagID;
    }

    public void setDefaultTagName(String defaultTagName) {
        this.defaultTagName = defaultTagName;
    }

    public void setPromptButtonClickedListener(OnPromptButtonClickedListener listener)
    {
        this.mPromptButtonClickedListener = listener;
    }

    public interface OnPromptButtonClickedListener
    {
        void onPositiveButtonClicked(int applyType, String customTagTitle, String customTagReason);

        void onNegativeButtonClicked();
    }

    /**
     * Screen width minus the margin dimension on each side.
     */
    private int gePopupWidth() {
        int margin = (int) BaseApplication.application.getResources().getDimension(R.dimen.comm_dimen_size_20);
        return RongUtils.getScreenWidth() - margin * 2;
    }
}
