/*
 * Shows a confirm-style dialog with a title, a message, and positive and negative buttons, built
 * from a layout resource. Callers create it through the constructors or newInstance factories.
 * They then adjust it with the setters (listener, layout, button colors, hiding cancel) before it
 * is shown. Each time the dialog starts, onStart inflates the layout afresh, applies the stored
 * texts, colors and listener, and sizes the window to the screen width less a margin on each side.
 * Both buttons notify the optional listener first and then dismiss the dialog.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.rongcloud.contact.R;
import cn.rongcloud.widget.NoDoubleClickListener;

/**
 * 用来展示用户协议，隐私协议 框
 */
public class AgreementPromptDialog extends AlertDialog {
    private Context mContext;
    private String mTitle;
    private String mMessage;
    private String mPositiveButton;
    private String mNegativeButton;
    /**
     * Optional; when null, the buttons only dismiss the dialog.
     */
    private OnPromptButtonClickedListener mPromptButtonClickedListener;
    /**
     * Zero means keep the layout's own color, so a color value of 0 cannot be applied through the
     * setters.
     */
    private int positiveTxtColor = 0;
    private int negativeTxtColor = 0;
    /**
     * Any layout used here must contain the four view ids looked up in onStart; otherwise those
     * lookups return null and the calls made on them fail.
     */
    private int mLayoutResId = R.layout.rce_prompt_dialog_popup;
    /**
     * Set only by disableCancel and never reset, so once set the cancel button stays hidden on
     * every later start.
     */
    private boolean disableCancel;

    public static AgreementPromptDialog newInstance(Context context, String title, String message) {
        return new AgreementPromptDialog(context, title, message);
    }

    public static AgreementPromptDialog newInstance(Context context, String message) {
        return new AgreementPromptDialog(context, message);
    }

    public static AgreementPromptDialog newInstance(Context context, String title, String message, String positiveButton) {
        return new AgreementPromptDialog(context, title, message, positiveButton);
    }

    public static AgreementPromptDialog newInstance(Context context, String title, String message, String positiveButton, String negativeButton) {
        return new AgreementPromptDialog(context, title, message, positiveButton, negativeButton);
    }

    public AgreementPromptDialog(Context context, String title, String message) {
        super(context, R.style.rce_alertdialog_window);
        mContext = context;
        mTitle = title;
        mMessage = message;
    }

    /**
     * Passes an empty title, so onStart leaves the title view as the layout defines it.
     */
    public AgreementPromptDialog(Context context, String message) {
        this(context, "", message);
    }

    public AgreementPromptDialog(Context context, String title, String message, String positiveButton) {
        this(context, title, message);
        mPositiveButton = positiveButton;
    }

    public AgreementPromptDialog(Context context, String title, String message, String positiveButton, String negativeButton) {
        this(context, title, message, positiveButton);
        mNegativeButton = negativeButton;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(mLayoutResId, null);

        TextView title = (TextView) view.findViewById(io.rong.imkit.R.id.popup_dialog_title);
        TextView message = (TextView) view.findViewById(io.rong.imkit.R.id.popup_dialog_message);
        TextView ok = (TextView) view.findViewById(io.rong.imkit.R.id.popup_dialog_button_ok);
        TextView cancel = (TextView) view.findViewById(io.rong.imkit.R.id.popup_dialog_button_cancel);
        if (disableCancel) {
            cancel.setVisibility(View.GONE);
        }
        if (positiveTxtColor != 0) {
            ok.setTextColor(positiveTxtColor);
        }
        if (negativeTxtColor != 0) {
            cancel.setTextColor(negativeTxtColor);
        }
        ok.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                dismiss();
            }
        });

        cancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(final View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                dismiss();
            }
        });

        // The title is made visible only when it is non-empty; an empty or null title keeps the
        // layout's own visibility.
        if (!TextUtils.isEmpty(mTitle)) {
            title.setText(mTitle);
            title.setVisibility(View.VISIBLE);
        }

        // A null or empty button label keeps the layout's default text.
        if (!TextUtils.isEmpty(mPositiveButton)) {
            ok.setText(mPositiveButton);
        }

        if (!TextUtils.isEmpty(mNegativeButton)) {
            cancel.setText(mNegativeButton);
        }

        message.setText(mMessage);

        setContentView(view);

        // Width example: on a 1080 px wide display with the margin dimension resolving to 120 px,
        // the window is 1080 - 2*120 = 840 px wide, and its height wraps the content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = gePopupWidth();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
    }

    /**
     * Must be called before the dialog is shown, because onStart reads the flag when it builds the
     * view.
     */
    public void disableCancel(){
        disableCancel = true;
    }

    /**
     * Returns this so calls can be chained after newInstance.
     */
    public AgreementPromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        mPromptButtonClickedListener = listener;
        return this;
    }

    /**
     * The replacement layout must define the same view ids as the default one.
     */
    public AgreementPromptDialog setLayoutRes(int res) {
        mLayoutResId = res;
        return this;
    }

    public void setPositiveTextColor(int color) {
        this.positiveTxtColor = color;
    }

    public void setNegativeTextColor(int color) {
        this.negativeTxtColor = color;
    }

    private int gePopupWidth() {
        // getDimension yields pixels for the current density, and the cast truncates any fraction.
        int paddings = (int) mContext.getResources().getDimension(R.dimen.rce_dimen_size_40);
        return getScreenWidth() - 2 * paddings;
    }

    private int getScreenWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Width in pixels of the default display.
        return wm.getDefaultDisplay().getWidth();
    }

    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }
}
