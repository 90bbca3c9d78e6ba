/*
 * Builds a modal reminder dialog whose view is inflated and filled only in onStart. It reads the
 * title, time text, message, button labels, colors and listener that the constructors, static
 * factories and setters stored beforehand. All constructors chain down to the three-argument one,
 * which fixes the window style. Setters that affect appearance must run before the dialog starts,
 * because onStart reads the fields at that moment. The OK view reports a positive click, while the
 * cancel view and the optional close icon share one listener that reports a negative click; each
 * then dismisses the dialog.
 */
package cn.rongcloud.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.common.R;

/**
 * 自定义的提示框。弹出的提示框有取消和确定两个按钮，并携带标题和提示内容
 */
public class AiMinutesRemindDialog extends AlertDialog {

    // 标题显示区域
    private TextView txtViewTitle;
    // 内容显示区域
    private TextView txtViewMessage;
    // “确定”按钮
    private TextView txtViewOK;
    // “取消”按钮
    private TextView txtViewCancel;
    // 标题
    private String mTitle;
    // 内容信息
    private String mMessage;
    // 标题提示
    private TextView txtViewTitleHint;
    // 关闭按钮
    private ImageView ivClose;
    // 时间开始时间
    private long mStartTime;
    // 时间文字内容
    private String mTimeText;
    // 时间文字
    private TextView txtViewTime;
    // “确定”按钮上显示的文本值
    private String mPositiveButton;
    // “取消”按钮上显示的文本值
    private String mNegativeButton;
    /**
     * A value of 0 means no custom color, because onStart applies the color only when it is
     * non-zero; so a color whose int value is 0 cannot be applied this way.
     */
    private int positiveTxtColor = 0;//rgb
    private int negativeTxtColor = 0;//rgb

    // 所传递的上下文
    private Context mContext;
    // 资源文件指向的ID
    private int mLayoutResId = R.layout.layout_ai_munites_remind_dialog;

    /**
     * May stay null; both click handlers check for null and still dismiss the dialog.
     */
    private OnPromptButtonClickedListener mPromptButtonClickedListener;

    /**
     * Every other constructor ends here; it only stores values, since no view exists until
     * onStart.
     */
    public AiMinutesRemindDialog(Context context, String title, String message) {
        super(context, R.style.rce_alertdialog_window);
        mContext = context;
        mTitle = title;
        mMessage = message;
    }

    public static AiMinutesRemindDialog newInstance(Context context, String title, String message) {
        return new AiMinutesRemindDialog(context, title, message);
    }

    public static AiMinutesRemindDialog newInstance(Context context, String message) {
        return new AiMinutesRemindDialog(context, message);
    }

    public static AiMinutesRemindDialog newInstance(Context context, String title, String message, String positiveButton) {
        return new AiMinutesRemindDialog(context, title, message, positiveButton);
    }

    /**
     * startTime is compared with System.currentTimeMillis() in onStart, so it is epoch
     * milliseconds; a value of 0 or less always gives the not-started hint.
     */
    public static AiMinutesRemindDialog newInstance(Context context, long startTime, String title, String timeText, String message, String positiveButton, String negativeButton) {
        return new AiMinutesRemindDialog(context, startTime, title, timeText, message, positiveButton, negativeButton);
    }


    /**
     * Chains through the four-argument constructor, so the title, message and OK label are stored
     * before the cancel label, start time and time text.
     */
    public AiMinutesRemindDialog(Context context, long startTime, String title, String timeText, String message, String positiveButton, String negativeButton) {
        this(context, title, message, positiveButton);
        this.mNegativeButton = negativeButton;
        this.mStartTime = startTime;
        this.mTimeText = timeText;
    }

    public AiMinutesRemindDialog(Context context, String title, String message, String positiveButton) {
        this(context, title, message);
        this.mPositiveButton = positiveButton;
    }

    /**
     * Passes an empty title, which onStart treats as no title and leaves the title view's
     * visibility as the layout sets it.
     */
    public AiMinutesRemindDialog(Context context, String message) {
        this(context, "", message);
    }


    /**
     * Runs each time the dialog starts, so the view is inflated afresh and every field is read
     * again; values changed by setters while the dialog is showing appear only on the next start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // 设置点击对话框之外不会消失
        setCanceledOnTouchOutside(false);
        // With both flags off, neither a back press nor an outside touch closes the dialog; only
        // the dismiss calls in the button handlers do.
        setCancelable(false);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's layout_width and layout_height are not applied;
        // the window width set below governs the size instead.
        View view = mInflater.inflate(mLayoutResId, null);
        // 标题提示，如会议未开始，会议进行中等
        txtViewTitleHint = (TextView) view.findViewById(R.id.tv_title_remind_hint);
        // 标题区域
        txtViewTitle = (TextView) view.findViewById(R.id.popup_dialog_remind_title);
        // 时间区域
        txtViewTime = (TextView) view.findViewById(R.id.popup_dialog_remind_time);
        // 内容区域
        txtViewMessage = (TextView) view.findViewById(R.id.popup_dialog_remind_message);
        // 确定按钮
        txtViewOK = (TextView) view.findViewById(R.id.popup_dialog_remind_button_ok);
        // 取消
        txtViewCancel = (TextView) view.findViewById(R.id.popup_dialog_remind_button_cancel);
        // 通用关闭按钮
        ivClose = (ImageView) view.findViewById(R.id.iv_remind_close);

        if (positiveTxtColor != 0) {
            txtViewOK.setTextColor(positiveTxtColor);
        }
        if (negativeTxtColor != 0) {
            txtViewCancel.setTextColor(negativeTxtColor);
        }
        txtViewOK.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                dismiss();
            }
        });
        // One listener instance serves both cancel and the close icon, so either reports
        // onNegativeButtonClicked. The close icon and time view are null-checked because a custom
        // layout from setLayoutRes may lack them.
        NoDoubleClickListener listener = new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                dismiss();
            }
        };
        txtViewCancel.setOnClickListener(listener);
        if (ivClose != null) {
            ivClose.setOnClickListener(listener);
        }
        // 如果没有标题则不显示
        if (!TextUtils.isEmpty(mTitle)) {
            txtViewTitle.setText(mTitle);
            txtViewTitle.setVisibility(View.VISIBLE);
        }
        // 设置时间
        if (txtViewTime != null) {
            if (!TextUtils.isEmpty(mTimeText)) {
                txtViewTime.setText(mTimeText);
                txtViewTime.setVisibility(View.VISIBLE);
            } else {
                txtViewTime.setVisibility(View.GONE);
            }
        }
        // Empty or null labels keep whatever text the layout gives the buttons.
        if (!TextUtils.isEmpty(mPositiveButton)) {
            txtViewOK.setText(mPositiveButton);
        }
        if (!TextUtils.isEmpty(mNegativeButton)) {
            txtViewCancel.setText(mNegativeButton);
        }
        // An empty or null message falls back to a fixed string resource rather than leaving the
        // view blank.
        if (!TextUtils.isEmpty(mMessage)) {
            txtViewMessage.setText(mMessage);
        } else {
            txtViewMessage.setText(R.string.rce_want_to_ai_linhji);
        }

        //设置标题提示
        if (mStartTime > 0 && mStartTime < System.currentTimeMillis()) {
            //当前时间大于开始时间显示会议进行中
            txtViewTitleHint.setText(R.string.rce_meeting_in_progress);
        } else {
            // Reached when startTime is 0 or less, or not yet past; for example startTime 0 always
            // shows the to-start hint.
            txtViewTitleHint.setText(R.string.rce_meeting_to_start);
        }


        setContentView(view);

        // 获取当前窗体的参数，代码中设置窗体的大小
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 根据屏幕的大小设置对话框的大小
        params.width = gePopupWidth();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    /**
     * 设置事件监听器
     *
     * @param l listener
     * @return builder
     */
    public AiMinutesRemindDialog setPromptButtonClickedListener(OnPromptButtonClickedListener l) {
        // Returns this so the call can chain after a factory; the handlers read the field at click
        // time, so it may be set any time before a click.
        this.mPromptButtonClickedListener = l;
        return this;
    }

    /**
     * 设置整个布局资源文件
     *
     * @param layoutId 提示框布局文件id
     * @return builder
     */
    public AiMinutesRemindDialog setLayoutRes(int layoutId) {
        // Takes effect only if called before onStart. The layout must contain the title hint,
        // title, message, OK and cancel IDs, since only the close icon and time view are
        // null-checked.
        this.mLayoutResId = layoutId;
        return this;
    }

    /**
     * 设置ok文字颜色
     *
     * @param positiveTxtColor 弹窗按钮文字颜色
     */
    public void setPositiveTextColor(int positiveTxtColor) {
        this.positiveTxtColor = positiveTxtColor;
    }

    /**
     * Follows the same zero-means-unset rule as the positive color and must be set before the
     * dialog starts.
     */
    public void setNegativeTextColor(int negativeTxtColor) {
        this.negativeTxtColor = negativeTxtColor;
    }

    private int gePopupWidth() {
        int leftRightSpace = (int) mContext.getResources().getDimension(R.dimen.comm_dimen_size_40);
        return getScreenWidth() - leftRightSpace * 2;
    }

    private int getScreenWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Returns the default display's width in pixels, read through the context's window
        // service.
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * 兼容超大屏等型号的适配进行动态设置
     *
     * @param len dp
     */
    public void setTxtViewMessageSize(int len) {
        // Works only after onStart has found the message view; before that the field is null and
        // the call is ignored. Each start inflates a new view, so the size does not carry over to
        // a later start.
        if (txtViewMessage != null) {
            txtViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, len);
        }
    }

    /*
     * 该监听器主要是在弹出框上有按钮需要处理的时使用事件处理
     */
    public interface OnPromptButtonClickedListener {
        /**
         * ok
         */
        void onPositiveButtonClicked();

        /**
         * cancel
         */
        void onNegativeButtonClicked();
    }


}
