/*
 * A non-cancellable AlertDialog with a title, progress bar and cancel button, created through
 * newInstance. Its content is inflated in onStart, so the bar and button are null until the dialog
 * is first shown; updateProgress tolerates that, disableButton does not. The cancel button calls
 * the optional listener and then dismisses, and the window is sized to the screen width minus two
 * margins.
 */
package cn.rongcloud.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rongcloud.common.R;

public class SendingProgressDialog extends AlertDialog {

    private Context mContext;

    private String mTitle = "正在发送";
    private final int mLayoutResId = R.layout.dialog_sending_progress;


    private ProgressBar pbSending;
    private TextView tvTitle;
    private Button buttonCancel;

    private OnPromptButtonClickedListener mPromptButtonClickedListener;


    private SendingProgressDialog(Context context, String promptText) {
        super(context, R.style.rce_alertdialog_window);
        this.mContext = context;
        // A null or empty prompt falls back to the string resource, so the initial field value is
        // always replaced.
        this.mTitle = TextUtils.isEmpty(promptText) ? mContext.getString(R.string.qf_txt_sending) : promptText;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public static SendingProgressDialog newInstance(Context context, String promptText) {
        return new SendingProgressDialog(context, promptText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(mLayoutResId, null);
        pbSending = layout.findViewById(R.id.pb_sending);
        buttonCancel = layout.findViewById(R.id.button_cancel);
        tvTitle = layout.findViewById(R.id.tv_title);
        tvTitle.setText(mTitle);
        buttonCancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                dismiss();
            }
        });
        setContentView(layout);
        setCancelable(false);
        // Sized after setContentView; on a 1080 px screen with a 120 px margin dimension the width
        // is 1080 - 2 * 120 = 840.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = gePopupWidth();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    /**
     * Ignored before the first show, while the bar is still null.
     */
    public void updateProgress(int progress) {
        if (pbSending != null) {
            pbSending.setProgress(progress);
        }
    }

    /**
     * Throws NullPointerException if called before the first show, since the button is assigned in
     * onStart.
     */
    public void disableButton() {
        buttonCancel.setVisibility(View.GONE);
    }


    public void setmPromptButtonClickedListener(OnPromptButtonClickedListener mPromptButtonClickedListener) {
        this.mPromptButtonClickedListener = mPromptButtonClickedListener;
    }

    private int gePopupWidth() {
        // getDimension returns pixels as a float, truncated here before doubling.
        return getScreenWidth() - 2 * ((int) mContext.getResources().getDimension(R.dimen.comm_dimen_size_40));
    }

    private int getScreenWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }


    // Called when the cancel button is clicked, before the dialog is dismissed
    public interface OnPromptButtonClickedListener {
        void onNegativeButtonClicked();
    }

}
