/*
 * Keeps the title, message, button labels, colors and message size in fields, and builds the views
 * only in onStart by inflating prompt_dialog_popup. onStart runs on each show, so it re-inflates
 * the views and attaches the listeners again. Apart from setTxtViewMessageSize and
 * setPromptButtonClickedListener, the setters only store values, which take effect at the next
 * onStart, so call them before show. Each button calls the listener and then dismisses. The window
 * width is the screen width less twice a dimension resource.
 */
package cn.rongcloud.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.rongcloud.common.R;

/**
 * 通用的确认对话框：标题（可空）、内容、确定与取消两个按钮。视图在 onStart 中由
 * prompt_dialog_popup 布局创建，点击任一按钮先回调监听再关闭。
 */
public class PromptDialog extends AlertDialog {
    private final Context mContext;
    private OnPromptButtonClickedListener mPromptButtonClickedListener;
    private final String mTitle;
    private final String mMessage;
    private String mPositiveButton;
    private String mNegativeButton;
    private boolean disableCancel;
    /**
     * 0 表示沿用布局中的颜色。
     */
    private int positiveTxtColor;
    private int negativeTxtColor;
    /**
     * 内容文字大小（sp），0 表示沿用布局中的大小。
     */
    private float messageTextSize;
    /**
     * Null until the first onStart; setTxtViewMessageSize checks for that.
     */
    private TextView tvMessage;

    public static PromptDialog newInstance(Context context, String message) {
        return new PromptDialog(context, message);
    }

    public static PromptDialog newInstance(Context context, String title, String message) {
        return new PromptDialog(context, title, message);
    }

    public static PromptDialog newInstance(Context context, String title, String message, String positiveButton) {
        return new PromptDialog(context, title, message, positiveButton);
    }

    public static PromptDialog newInstance(Context context, String title, String message,
                                           String positiveButton, String negativeButton) {
        return new PromptDialog(context, title, message, positiveButton, negativeButton);
    }

    public PromptDialog(Context context, String message) {
        // An empty title makes onStart hide the title view.
        this(context, "", message);
    }

    public PromptDialog(Context context, String title, String message) {
        super(context, R.style.rce_alertdialog_window);
        this.mContext = context;
        this.mTitle = title;
        this.mMessage = message;
    }

    public PromptDialog(Context context, String title, String message, String positiveButton) {
        this(context, title, message);
        this.mPositiveButton = positiveButton;
    }

    public PromptDialog(Context context, String title, String message, String positiveButton, String negativeButton) {
        this(context, title, message, positiveButton);
        this.mNegativeButton = negativeButton;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Inflated with no parent, so the layout's root size is not used; the width is set on the
        // window at the end of onStart.
        View view = LayoutInflater.from(mContext).inflate(R.layout.prompt_dialog_popup, null);
        TextView tvTitle = view.findViewById(R.id.popup_dialog_title);
        tvMessage = view.findViewById(R.id.popup_dialog_message);
        TextView btnOk = view.findViewById(R.id.popup_dialog_button_ok);
        TextView btnCancel = view.findViewById(R.id.popup_dialog_button_cancel);
        // The button is only hidden; the cancel listener is still attached below.
        if (disableCancel) {
            btnCancel.setVisibility(View.GONE);
        }
        // A color value of 0 keeps the layout's color, so 0 itself can never be applied.
        if (positiveTxtColor != 0) {
            btnOk.setTextColor(positiveTxtColor);
        }
        if (negativeTxtColor != 0) {
            btnCancel.setTextColor(negativeTxtColor);
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it still sees the dialog as showing.
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                dismiss();
            }
        });
        // Both null and "" hide the title.
        if (!TextUtils.isEmpty(mTitle)) {
            tvTitle.setText(mTitle);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        // Empty button labels keep the text from the layout.
        if (!TextUtils.isEmpty(mPositiveButton)) {
            btnOk.setText(mPositiveButton);
        }
        if (!TextUtils.isEmpty(mNegativeButton)) {
            btnCancel.setText(mNegativeButton);
        }
        tvMessage.setText(mMessage);
        // Only a positive size is applied, in sp.
        if (messageTextSize > 0) {
            tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);
        }
        setContentView(view);

        // The window size is set after setContentView, on every onStart.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = getPopupWidth();
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attributes);
    }

    public PromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.mPromptButtonClickedListener = listener;
        return this;
    }

    /**
     * 只显示确定按钮。
     */
    public void disableCancel() {
        disableCancel = true;
    }

    public void setPositiveTextColor(int color) {
        positiveTxtColor = color;
    }

    public void setNegativeTextColor(int color) {
        negativeTxtColor = color;
    }

    /**
     * 内容文字大小（sp）；在 show 之后调用时立即生效。
     */
    public void setTxtViewMessageSize(float size) {
        // The size is stored so each later onStart applies it again. If the views already exist,
        // it is applied at once, even when 0 or negative.
        messageTextSize = size;
        if (tvMessage != null) {
            tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    private int getPopupWidth() {
        // Example: if the dimension resolves to 60 px on a 1080-px-wide screen, the dialog is 960
        // px wide.
        int padding = (int) mContext.getResources().getDimension(R.dimen.comm_dimen_size_40);
        return mContext.getResources().getDisplayMetrics().widthPixels - padding * 2;
    }

    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }
}
