/*
 * Presents an update prompt with a title, a scrollable message and two buttons, and turns into a
 * progress display once the user accepts. newInstance stores the title and message. Button labels,
 * the listener and the layout must be set before showing, because onStart reads them when it
 * inflates the layout. The positive button notifies the listener and swaps the button row for the
 * progress bar and percentage label without dismissing, after which the caller drives
 * updateProgress. The negative button notifies the listener and dismisses. The window width is the
 * screen width minus a padding on each side.
 */
package cn.rongcloud.rce.kit.ui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.update.UpdateProgressListener;
import cn.rongcloud.widget.NoDoubleClickListener;

public class UpdateDialog extends AlertDialog {

    private String mTitle;
    private String mPositiveButton;
    private String mNegativeButton;
    private String mMessage;

    /**
     * Assigned only in onStart, together with tvProgress, so updateProgress can be called only
     * after the dialog has started.
     */
    private ProgressBar progressBar;
    private TextView tvProgress;

    private OnPromptButtonClickedListener mPromptButtonClickedListener;
    private UpdateProgressListener progressLinstener;

    private int mLayoutResId = R.layout.rce_upgrade_dialog_popup;

    private Context mContext;

    public static UpdateDialog newInstance(Context context, String title, String message) {
        return new UpdateDialog(context, title, message);
    }


    private UpdateDialog(Context context, String title, String message) {
        super(context, R.style.rce_alertdialog_window);
        this.mContext = context;
        this.mTitle = title;
        this.mMessage = message;
        getWindow().setBackgroundDrawableResource(R.drawable.layout_round_bg12);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_dialog = inflater.inflate(mLayoutResId, null);

        TextView tvTitle = (TextView) popup_dialog.findViewById(R.id.popup_dialog_title);
        TextView tvMessage = (TextView) popup_dialog.findViewById(R.id.popup_dialog_message);
        tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance()); // 设置内容可滑动
        TextView btnOk = (TextView) popup_dialog.findViewById(R.id.popup_dialog_button_ok);
        TextView btnCancel = (TextView) popup_dialog.findViewById(R.id.popup_dialog_button_cancel);
        View popupDialogPromptButton = popup_dialog.findViewById(R.id.popup_dialog_prompt_button);
        View line = popup_dialog.findViewById(R.id.line);

        progressBar = (ProgressBar) popup_dialog.findViewById(R.id.progressBar);
        tvProgress = (TextView) popup_dialog.findViewById(R.id.tv_progress);
        // The dialog stays open after accepting. INVISIBLE keeps the button row's space in the
        // layout, while GONE removes the divider entirely before the progress views appear.
        btnOk.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                popupDialogPromptButton.setVisibility(View.INVISIBLE);
                line.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                tvProgress.setVisibility(View.VISIBLE);
            }
        });
        // Declining reports to the listener first and then dismisses, so the callback runs while
        // the dialog is still showing.
        btnCancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                dismiss();
            }
        });
        // A null or empty label keeps whatever text the layout defines for that button.
        if (!TextUtils.isEmpty(mPositiveButton)) {
            btnOk.setText(mPositiveButton);
        }
        if (!TextUtils.isEmpty(mNegativeButton)) {
            btnCancel.setText(mNegativeButton);
        }
        // The title and message are applied on every start, so the values passed to newInstance
        // are shown each time the dialog is shown again.
        tvTitle.setText(mTitle);
        tvMessage.setText(mMessage);
        setContentView(popup_dialog);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = gePopupWidth();
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attributes);
    }


    /**
     * Clamps the value to 0..100 before display. For example, -5 shows 0, 130 shows 100, and 42
     * sets the bar to 42 and ends the label with "42%". The label is rebuilt on each call, so
     * callers can report progress repeatedly from the same dialog.
     */
    public void updateProgress(int progress) {
        progress = progress < 0 ? 0 : progress;
        progress = progress > 100 ? 100 : progress;
        progressBar.setProgress(progress);
        tvProgress.setText("已完成" + progress + "%");
    }

    public UpdateDialog setPromptButtonClickedListener(OnPromptButtonClickedListener promptButtonClickedListener) {
        mPromptButtonClickedListener = promptButtonClickedListener;
        return this;
    }

    public UpdateDialog setLayoutRes(int layoutResId) {
        mLayoutResId = layoutResId;
        return this;
    }

    /**
     * Stored only and applied in onStart, so a call made after the dialog starts changes nothing
     * until the next start. Unlike the other setters, it returns void and cannot be chained.
     */
    public void setPositiveButton(String positiveButton) {
        mPositiveButton = positiveButton;
    }

    public void setNegativeButton(String negativeButton) {
        mNegativeButton = negativeButton;
    }

    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    /**
     * For a 720px-wide screen and a dimension resolving to 40px, the width is 720 - 2 * 40 = 640.
     */
    private int gePopupWidth() {
        int leftRightPadding = (int) mContext.getResources().getDimension(R.dimen.rce_dimen_size_40);
        return getScreenWidth() - (leftRightPadding * 2);
    }

    private int getScreenWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }
}
