/*
 * A non-cancelable confirmation dialog that shows a title, a message and up to two buttons, built
 * from texts passed at construction. The public constructors chain 5 to 4 to 3 arguments, and the
 * 2-argument one adds an empty title, so every path ends in the themed super call. The content
 * view is inflated and wired in onStart, which reads the flags, colors and layout set beforehand.
 * Each button calls the optional listener and then dismisses the dialog. The window width is the
 * screen width minus twice a margin dimension.
 */
package io.rong.callkit.zj.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.rongcloud.common.R;

public class MeetingPromptDialog extends AlertDialog {
    private Context mContext;
    private OnPromptButtonClickedListener mPromptButtonClickedListener;
    // AlertDialog title.
    private String mTitle;
    // AlertDialog message.
    private String mMessage;
    // AlertDialog positive button text.
    private String mPositiveButton;
    // AlertDialog negative button text.
    private String mNegativeButton;
    private boolean disableCancel;
    /**
     * A color of 0 means no override and keeps the layout's color. This means fully transparent
     * black cannot be chosen as a button color.
     */
    private int positiveTxtColor = 0x00000000;
    private int negativeTxtColor = 0x00000000;

    /**
     * The layout can be swapped through setLayoutRes. Any replacement must contain the four
     * popup_dialog view IDs looked up in onStart.
     */
    private int mLayoutResId = R.layout.prompt_dialog_popup;

    public static MeetingPromptDialog newInstance(Context context, String title, String message) {
        return new MeetingPromptDialog(context, title, message);
    }

    public static MeetingPromptDialog newInstance(Context context, String message) {
        return new MeetingPromptDialog(context, message);
    }

    public static MeetingPromptDialog newInstance(
            Context context, String title, String message, String positiveButton) {
        return new MeetingPromptDialog(context, title, message, positiveButton);
    }

    public static MeetingPromptDialog newInstance(
            Context context,
            String title,
            String message,
            String positiveButton,
            String mNegativeButton) {
        return new MeetingPromptDialog(context, title, message, positiveButton, mNegativeButton);
    }

    public MeetingPromptDialog(
            Context context,
            String title,
            String message,
            String positiveButton,
            String mNegativeButton) {
        this(context, title, message, positiveButton);
        this.mNegativeButton = mNegativeButton;
    }

    public MeetingPromptDialog(
            Context context, String title, String message, String positiveButton) {
        this(context, title, message);
        mPositiveButton = positiveButton;
    }

    public MeetingPromptDialog(Context context, String title, String message) {
        super(context, R.style.rce_alertdialog_window);
        this.mContext = context;
        this.mTitle = title;
        this.mMessage = message;
    }

    public MeetingPromptDialog(Context mContext, String message) {
        // An empty title fails the isEmpty check in onStart, so the title view keeps the
        // visibility the layout gives it.
        this(mContext, "", message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // onStart builds a new view and new listeners every time the dialog starts. Setters called
        // before show, such as disableCancel, setLayoutRes and the color setters, take effect on
        // the next start.
        View view = inflater.inflate(mLayoutResId, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.popup_dialog_title);
        TextView tvMessage = (TextView) view.findViewById(R.id.popup_dialog_message);
        TextView btnOk = (TextView) view.findViewById(R.id.popup_dialog_button_ok);
        TextView btnCancel = (TextView) view.findViewById(R.id.popup_dialog_button_cancel);
        if (disableCancel) {
            btnCancel.setVisibility(View.GONE);
        }
        // Zero is the unset value here, so a color is applied only when a setter gave a nonzero
        // one.
        if (positiveTxtColor != 0) {
            btnOk.setTextColor(positiveTxtColor);
        }
        if (negativeTxtColor != 0) {
            btnCancel.setTextColor(negativeTxtColor);
        }

        btnOk.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The listener is notified before dismiss, so it runs while the dialog is
                        // still showing.
                        if (mPromptButtonClickedListener != null) {
                            mPromptButtonClickedListener.onPositiveButtonClicked();
                        }
                        dismiss();
                    }
                });
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPromptButtonClickedListener != null) {
                            mPromptButtonClickedListener.onNegativeButtonClicked();
                        }
                        dismiss();
                    }
                });

        // The title view is made visible only when there is a title. Otherwise it keeps the
        // layout's own visibility.
        if (!TextUtils.isEmpty(mTitle)) {
            tvTitle.setText(mTitle);
            tvTitle.setVisibility(View.VISIBLE);
        }
        // Button texts replace the layout's default labels only when non-empty.
        if (!TextUtils.isEmpty(mPositiveButton)) {
            btnOk.setText(mPositiveButton);
        }

        if (!TextUtils.isEmpty(mNegativeButton)) {
            btnCancel.setText(mNegativeButton);
        }
        tvMessage.setText(mMessage);
        setContentView(view);

        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = gePopupWidth();
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attributes);

        // With cancel disabled, the back key does nothing, so the buttons are the only way to
        // close the dialog.
        setCancelable(false);
    }

    /**
     * Hides the negative button the next time onStart runs, so call it before show.
     */
    public void disableCancel() {
        disableCancel = true;
    }

    /**
     * 按钮的点击事件回调
     */
    public MeetingPromptDialog setPromptButtonClickedListener(
            OnPromptButtonClickedListener listener) {
        mPromptButtonClickedListener = listener;
        return this;
    }

    /**
     * 设置布局
     */
    public MeetingPromptDialog setLayoutRes(int layoutResID) {
        this.mLayoutResId = layoutResID;
        return this;
    }

    /**
     * 点击事件
     */
    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    public void setPositiveTextColor(int color) {
        positiveTxtColor = color;
    }

    public void setNegativeTextColor(int color) {
        negativeTxtColor = color;
    }

    private int gePopupWidth() {
        // getDimension returns pixels as a float, and the cast drops the fraction. For example, on
        // a 1080 px wide screen with a 120 px margin, the width is 1080 - 240 = 840.
        int paddings = (int) mContext.getResources().getDimension(R.dimen.comm_dimen_size_40);
        return getScreenWidth() - paddings * 2;
    }

    @SuppressWarnings("deprecation")
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Display.getWidth is deprecated, which the suppression above covers. It returns the
        // default display's width in pixels.
        return wm.getDefaultDisplay().getWidth();
    }
}
