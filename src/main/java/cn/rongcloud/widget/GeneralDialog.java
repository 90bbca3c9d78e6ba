/*
 * Shows a confirmation dialog with a message and a positive and a negative button. The
 * constructors chain, so each one adds one more text to the one before it. onCreate inflates the
 * layout, finds the views and puts in only the texts that are non-empty, so the layout's own texts
 * stay otherwise. It then wires both buttons to call their optional listener and dismiss the
 * dialog. Listeners are read when a button is clicked, so they can be set at any time before that.
 */
package cn.rongcloud.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.contact.R;

public class GeneralDialog extends AlertDialog {
    /**
     * Kept from the constructor but not read anywhere in this class.
     */
    private Context context;
    private OnPositiveClickListener positiveClickListener;
    private OnNegativeClickListener negativeClickListener;
    /**
     * Message text; when null or empty, the layout's default text stays.
     */
    private String dialogContent;
    private String positiveText;
    private String negativeText;
    private LinearLayout llRoot;
    private TextView tvContent;
    private TextView tvPositive;
    private TextView tvNegative;

    /**
     * Only sets the message; both button labels come from the layout.
     */
    public GeneralDialog(Context context, String initString) {
        super(context);
        this.context = context;
        this.dialogContent = initString;
    }

    public GeneralDialog(Context context, String initString, String positiveText) {
        this(context, initString);
        this.positiveText = positiveText;
    }

    public GeneralDialog(Context context, String initString, String positiveText, String negativeText) {
        this(context, initString, positiveText);
        this.negativeText = negativeText;
    }

    public void setPositiveClickListener(OnPositiveClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
    }

    public void setNegativeClickListener(OnNegativeClickListener negativeClickListener) {
        this.negativeClickListener = negativeClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view fields are null until this runs, so methods that touch them have no effect
        // before the dialog is shown.
        setContentView(R.layout.rce_contact_general_dialog);
        llRoot = (LinearLayout) findViewById(R.id.root);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvPositive = (TextView) findViewById(R.id.tv_positive);
        tvNegative = (TextView) findViewById(R.id.tv_negative);
        if (!TextUtils.isEmpty(dialogContent)) {
            tvContent.setText(dialogContent);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            tvPositive.setText(positiveText);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            tvNegative.setText(negativeText);
        }
        // The listener runs before dismiss, so it still sees the dialog as showing; the dialog
        // closes even when no listener is set.
        tvPositive.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (positiveClickListener != null) {
                    positiveClickListener.onPositiveClick();
                }
                dismiss();
            }
        });
        // Same order as the positive button: the optional callback runs first, then the dialog is
        // dismissed.
        tvNegative.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (negativeClickListener != null) {
                    negativeClickListener.onNegativeClick();
                }
                dismiss();
            }
        });
    }

    /**
     * 修改普通弹窗确定按钮的颜色
     *
     * @param color 颜色值
     */
    public void setTvPositiveColor(int color) {
        // tvPositive is only assigned in onCreate, so a call made before the dialog is shown is
        // silently ignored and must be repeated afterwards.
        if (tvPositive != null) {
            tvPositive.setTextColor(color);
        }
    }


    public interface OnPositiveClickListener {
        void onPositiveClick();
    }

    public interface OnNegativeClickListener {
        void onNegativeClick();
    }

}
