/*
 * Shows a spinner with an optional label on a rounded, translucent black panel, built entirely in
 * code. The panel sits in a transparent, undimmed window. create builds a new instance, and
 * setDetailLabel returns it for chaining. show and dismiss check isShowing first, so a repeated
 * call does nothing.
 */
package cn.rongcloud.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 居中的加载中提示框：转圈进度和一行可选的说明文字。用法：LoadingDialog.create(context).setDetailLabel(...).show()。
 */
public class LoadingDialog {

    private final Dialog dialog;
    private final TextView detailLabel;

    private LoadingDialog(Context context) {
        dialog = new Dialog(context);
        // requestWindowFeature has to run before setContentView is called.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the panel do not dismiss it; the back key still cancels, since
        // cancelable keeps its default.
        dialog.setCanceledOnTouchOutside(false);

        int padding = dp(context, 20);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(padding, padding, padding, padding);
        container.setMinimumWidth(dp(context, 100));
        GradientDrawable background = new GradientDrawable();
        // Alpha 0xCC is 204 of 255, about 80 % opaque black.
        background.setColor(0xCC000000);
        background.setCornerRadius(dp(context, 8));
        container.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        container.addView(progressBar, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));

        detailLabel = new TextView(context);
        detailLabel.setTextColor(Color.WHITE);
        detailLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        detailLabel.setGravity(Gravity.CENTER);
        // The label stays hidden until setDetailLabel receives non-empty text.
        detailLabel.setVisibility(View.GONE);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(context, 10);
        container.addView(detailLabel, labelParams);

        dialog.setContentView(container);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background leaves only the rounded panel visible, and zero dim
            // leaves the screen behind it undarkened.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f);
        }
    }

    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }

    /**
     * 进度下方的说明文字，空时不显示。
     */
    public LoadingDialog setDetailLabel(String label) {
        detailLabel.setText(label);
        // Both null and "" hide the label, so passing either clears an earlier label.
        detailLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        return this;
    }

    public LoadingDialog show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static int dp(Context context, float value) {
        // The result is truncated to an int. Example: 20 dp at density 1.5 gives 30 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
