/*
 * Builds preconfigured PromptDialog prompts with one or two buttons. Each factory creates the
 * dialog through PromptDialog.newInstance, attaches the caller's click listener and turns off
 * cancelation. It then sets the button text colours from app colour resources and returns the
 * dialog to the caller. toast reuses alert rather than building its own dialog.
 */
package cn.rongcloud.common.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cn.rongcloud.common.R;
import cn.rongcloud.widget.PromptDialog;

/**
 * 用于管理弹窗
 */
public class DialogUtils {

    public static PromptDialog alert(Context context, String title, String content, PromptDialog.OnPromptButtonClickedListener onPromptButtonClickedListener) {
        // Single button labelled with the qf_txt_confirm string. Calling both setCancelable(false)
        // and disableCancel means the dialog can be left only through that button. The listener
        // may be null, as toast passes it.
        PromptDialog promptDialog = PromptDialog.newInstance(context, title, content, context.getString(R.string.qf_txt_confirm))
                .setPromptButtonClickedListener(onPromptButtonClickedListener);
        promptDialog.setCancelable(false);
        promptDialog.disableCancel();
        promptDialog.setPositiveTextColor(ContextCompat.getColor(context, R.color.rce_login_blue));
        return promptDialog;
    }

    /**
     * 单个按钮的提示弹框
     * @param context
     * @param title
     * @param content
     * @param clickTitle 点击按钮的文字
     * @param color
     * @param onPromptButtonClickedListener
     * @return
     */
    public static PromptDialog alertSingleButton(Context context, String title, String content, String clickTitle, String color, PromptDialog.OnPromptButtonClickedListener onPromptButtonClickedListener) {
        // Same setup as alert, but the caller supplies the button label and colour. A null or
        // empty colour falls back to rce_login_blue. Any other value goes through
        // Color.parseColor, which throws IllegalArgumentException for text it cannot read;
        // "#1E88E5" is an example of a readable value.
        PromptDialog promptDialog = PromptDialog.newInstance(context, title, content, clickTitle)
                .setPromptButtonClickedListener(onPromptButtonClickedListener);
        promptDialog.setCancelable(false);
        promptDialog.disableCancel();
        promptDialog.setPositiveTextColor(TextUtils.isEmpty(color) ? ContextCompat.getColor(context, R.color.rce_login_blue) : Color.parseColor(color));
        return promptDialog;
    }


    /**
     * 做为对话框使用：带有继续，取消功能
     *
     * @param context
     * @param title
     * @param content
     */
    public static PromptDialog confirm(Context context, String title, String content, PromptDialog.OnPromptButtonClickedListener onPromptButtonClickedListener) {
        // Two buttons: continue is passed first and cancel second, coloured blue and light gray.
        // Unlike the single-button factories, only setCancelable(false) is called here, with no
        // disableCancel.
        PromptDialog promptDialog = PromptDialog.newInstance(context, title, content, context.getString(R.string.qf_txt_continue), context.getString(R.string.qf_txt_cancel))
                .setPromptButtonClickedListener(onPromptButtonClickedListener);
        promptDialog.setCancelable(false);
        promptDialog.setPositiveTextColor(ContextCompat.getColor(context, R.color.qf_color_comm_blue));
        promptDialog.setNegativeTextColor(ContextCompat.getColor(context, R.color.qf_color_comm_gray_light));
        return promptDialog;
    }


    /**
     * 做为对话框使用：带有继续，取消功能
     *
     * @param context
     * @param title
     * @param content
     */
    public static PromptDialog confirm(Context context, String title, String content, String leftContent, String rightContent, PromptDialog.OnPromptButtonClickedListener onPromptButtonClickedListener) {
        // leftContent takes the slot that the other overload gives the continue label, and
        // rightContent the cancel slot. The positive and negative colours are applied the same way
        // as in that overload.
        PromptDialog promptDialog = PromptDialog.newInstance(context, title, content, leftContent, rightContent)
                .setPromptButtonClickedListener(onPromptButtonClickedListener);
        promptDialog.setCancelable(false);
        promptDialog.setPositiveTextColor(ContextCompat.getColor(context, R.color.qf_color_comm_blue));
        promptDialog.setNegativeTextColor(ContextCompat.getColor(context, R.color.qf_color_comm_gray_light));
        return promptDialog;
    }

/**
     * 带有单个按钮的对话框
     *
     * @param context
     * @param title
     * @param content
     */
    public static PromptDialog singleButtonConfirm(Context context, String title, String content, String leftContent, PromptDialog.OnPromptButtonClickedListener onPromptButtonClickedListener) {
        // Same as alertSingleButton, except the button colour is fixed to qf_color_comm_blue and
        // no colour string is parsed.
        PromptDialog promptDialog = PromptDialog.newInstance(context, title, content, leftContent)
                .setPromptButtonClickedListener(onPromptButtonClickedListener);
        promptDialog.setCancelable(false);
        promptDialog.disableCancel();
        promptDialog.setPositiveTextColor(ContextCompat.getColor(context, R.color.qf_color_comm_blue));

        return promptDialog;
    }

    /**
     * 仅仅提供土司功能
     *
     * @param context
     * @param message
     */
    public static PromptDialog toast(Context context, String message) {
        // Despite the name, this returns a modal prompt dialog, not a system Toast. It has an
        // empty title and no listener, so tapping confirm triggers no callback.
        return alert(context, "", message, null);

    }
}
