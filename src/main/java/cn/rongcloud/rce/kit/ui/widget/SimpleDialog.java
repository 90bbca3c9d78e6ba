/*
 * Shows a dialog with an optional icon, title, message and up to two buttons. Builder collects
 * every setting into one DialogParams. onCreateView inflates the layout and looks up the views,
 * then DialogParams.apply shows only the parts that have content, wires the button clicks through
 * NoDoubleClickListener and sets cancelability. onStart sizes the window to 80% of the display
 * width. The public setters on the fragment change the same views later and depend on onCreateView
 * having run first.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

/**
 * Instances must come from Builder.build(). mParams is set only there, and onCreateView
 * applies it; one the system recreates without them is dismissed in onCreate.
 */
public class SimpleDialog extends DialogFragment {

    /**
     * These view references are filled in onCreateView and are null before it; the public setters
     * below throw a NullPointerException if called earlier.
     */
    private TextView titleTextView;
    private TextView messageTextView;
    private Button positiveButton;
    private Button negativeButton;
    private ImageView iconImageView;

    private DialogParams mParams;

    /**
     * Their visibility starts from the layout, and apply or the button setters change it depending
     * on which buttons have text.
     */
    private View verticalDivider;
    private View horizontalDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, which is why it sits in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
        // Recreated by the system (a turn of the device, a process restore) there are no params:
        // the dialog is dismissed, and onCreateView, which still runs once, applies none.
        if (mParams == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.rce_dialog_simple, container, false);

        titleTextView = view.findViewById(R.id.simple_dialog_title);
        messageTextView = view.findViewById(R.id.simple_dialog_message);
        iconImageView = view.findViewById(R.id.simple_dialog_icon);
        positiveButton = view.findViewById(R.id.simple_dialog_btn_positive);
        negativeButton = view.findViewById(R.id.simple_dialog_btn_negative);

        verticalDivider = view.findViewById(R.id.simple_dialog_divider_vertical);
        horizontalDivider = view.findViewById(R.id.simple_dialog_divider_horizontal);

        if (mParams != null) {
            mParams.apply(this);
        }
        return view;
    }

    /**
     * Runs each time the dialog starts, after its window exists. It fixes the width at 80% of the
     * display width and lets the height wrap the content; a 1080 px wide display gives 864 px.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity()
                    .getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);

                window.setLayout(
                    (int) (metrics.widthPixels * 0.8),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Empty or null text hides the title instead of leaving a blank line.
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as setTitle, applied to the message view.
     */
    public void setMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike apply, this attaches the listener even when the button is hidden, and a null listener
     * falls back to dismissing the dialog. The vertical divider is then recalculated so it shows
     * only between two visible buttons; the horizontal divider is left as it is.
     */
    public void setPositiveButton(String message, final OnClickListener onClickListener) {
        if (TextUtils.isEmpty(message)) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(message);
            positiveButton.setVisibility(View.VISIBLE);
        }
        positiveButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(SimpleDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        if (positiveButton.getVisibility() == View.VISIBLE
            && negativeButton.getVisibility() == View.VISIBLE) {
            verticalDivider.setVisibility(View.VISIBLE);
        } else {
            verticalDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a color resource id and resolves it through getContext(), so the fragment must be
     * attached.
     */
    public void setPositiveTextColor(int color) {
        positiveButton.setTextColor(getContext().getResources().getColor(color));
    }

    public void setNegativeTextColor(int color) {
        negativeButton.setTextColor(getContext().getResources().getColor(color));
    }

    /**
     * Mirror of setPositiveButton for the negative button, with the same null-listener fallback
     * and divider update.
     */
    public void setNegativeButton(String message, final OnClickListener onClickListener) {
        if (TextUtils.isEmpty(message)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(message);
            negativeButton.setVisibility(View.VISIBLE);
        }
        negativeButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(SimpleDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        if (positiveButton.getVisibility() == View.VISIBLE
            && negativeButton.getVisibility() == View.VISIBLE) {
            verticalDivider.setVisibility(View.VISIBLE);
        } else {
            verticalDivider.setVisibility(View.GONE);
        }
    }


    /**
     * Holder for everything Builder sets. In apply, a zero id or a null or empty text counts as
     * "not set" and leaves the layout's default in place.
     */
    private static class DialogParams {
        public Context mContext;

        public CharSequence mTitle;
        public int mTitleTextColorId;
        public int mTitleTextSize;

        public int mIconId;
        public Drawable mIcon;
        public LinearLayout.LayoutParams mIconLayoutParams;

        public CharSequence mMessage;
        public int mMessageTextColorId;
        public int mMessageTextSize;

        public CharSequence mPositiveText;
        public int mPositiveBtnBackgroundColorId;
        public int mPositiveTextColor;
        public OnClickListener mPositiveButtonClickListener;

        public CharSequence mNegativeText;
        public int mNegativeBtnBackgroundColorId;
        public int mNegativeTextColorId;
        public OnClickListener mNegativeButtonClickListener;

        /**
         * True by default, so the dialog can be cancelled unless Builder.setCancelable(false) is
         * called.
         */
        public boolean mCancelable = true;

        public DialogParams(Context context) {
            this.mContext = context;
        }

        // 把配置参数应用到UI上
        public void apply(final SimpleDialog dialog) {
            // findViewById returns null when the layout lacks an id, so each view is checked. Here
            // parts are only ever switched to VISIBLE, never hidden.
            if (dialog.titleTextView != null && !TextUtils.isEmpty(mTitle)) {
                dialog.titleTextView.setVisibility(View.VISIBLE);
                dialog.titleTextView.setText(mTitle);
                if (mTitleTextColorId != 0) {
                    dialog.titleTextView.setTextColor(mTitleTextColorId);
                }
                // A plain number passed to setTextSize is read by TextView as sp.
                if (mTitleTextSize != 0) {
                    dialog.titleTextView.setTextSize(mTitleTextSize);
                }
            }

            if (dialog.iconImageView != null) {
                if (mIcon != null || mIconId != 0) {
                    dialog.iconImageView.setVisibility(View.VISIBLE);
                }

                // If both are set, the resource id is applied last and wins. The Builder setIcon
                // overloads clear the other field, so normally only one is set.
                if (mIcon != null) {
                    dialog.iconImageView.setImageDrawable(mIcon);
                }

                if (mIconId != 0) {
                    dialog.iconImageView.setImageResource(mIconId);
                }

                if (mIconLayoutParams != null) {
                    dialog.iconImageView.setLayoutParams(mIconLayoutParams);
                }
            }

            if (dialog.messageTextView != null && !TextUtils.isEmpty(mMessage)) {
                dialog.messageTextView.setVisibility(View.VISIBLE);
                dialog.messageTextView.setText(mMessage);
                if (mMessageTextColorId != 0) {
                    dialog.messageTextView.setTextColor(mMessageTextColorId);
                }
                if (mMessageTextSize != 0) {
                    dialog.messageTextView.setTextSize(mMessageTextSize);
                }
            }

            // if negativeText is not set, the negativeButton is GONE and an OnClickListener cannot be set
            if (dialog.negativeButton != null && !android.text.TextUtils.isEmpty(mNegativeText)) {
                dialog.negativeButton.setVisibility(View.VISIBLE);
                dialog.negativeButton.setText(mNegativeText);
                if (mNegativeBtnBackgroundColorId != 0) {
                    dialog.negativeButton.setBackgroundColor(
                        mContext.getResources().getColor(mNegativeBtnBackgroundColorId));
                }
                if (mNegativeTextColorId != 0) {
                    dialog.negativeButton.setTextColor(
                        mContext.getResources().getColor(mNegativeTextColorId));
                }
                // The click handler reads mNegativeButtonClickListener when clicked; without a
                // listener, a click just dismisses the dialog.
                dialog.negativeButton.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if (mNegativeButtonClickListener != null) {
                            mNegativeButtonClickListener.onClick(dialog);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }

            // if positiveText is not set, the positiveButton is GONE and an OnClickListener cannot be set
            if (dialog.positiveButton != null && !TextUtils.isEmpty(mPositiveText)) {
                dialog.positiveButton.setVisibility(View.VISIBLE);
                dialog.positiveButton.setText(mPositiveText);
                if (mPositiveBtnBackgroundColorId != 0) {
                    dialog.positiveButton.setBackgroundColor(
                        mContext.getResources().getColor(mPositiveBtnBackgroundColorId));
                }
                if (mPositiveTextColor != 0) {
                    dialog.positiveButton.setTextColor(
                        mContext.getResources().getColor(mPositiveTextColor));
                }
                dialog.positiveButton.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if (mPositiveButtonClickListener != null) {
                            mPositiveButtonClickListener.onClick(dialog);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }

            // Dividers are only switched on here, and the decision comes from the texts rather
            // than button visibility: the vertical divider needs both texts, the horizontal one
            // needs either.
            if (!TextUtils.isEmpty(mPositiveText) && !TextUtils.isEmpty(mNegativeText) && dialog.verticalDivider != null) {
                dialog.verticalDivider.setVisibility(View.VISIBLE);
            }

            if ((!TextUtils.isEmpty(mPositiveText) || !TextUtils.isEmpty(mNegativeText)) && dialog.horizontalDivider != null) {
                dialog.horizontalDivider.setVisibility(View.VISIBLE);
            }

            // With false, the fragment's dialog cannot be dismissed by back press or by touching
            // outside it.
            dialog.setCancelable(mCancelable);
        }
    }

    /**
     * Receives the dialog so the handler can close it. Once a listener is given, a click no longer
     * dismisses the dialog on its own, so dismissing is up to the listener.
     */
    public interface OnClickListener {
        void onClick(SimpleDialog dialog);
    }

    /**
     * Each setter writes into one DialogParams and returns the builder for chaining. build() hands
     * that same object to the dialog, so setter calls made later still reach a dialog whose views
     * have not been created yet.
     */
    public static class Builder {

        private DialogParams mParams;

        public Builder(Context context) {
            this.mParams = new DialogParams(context);
        }

        /**
         * The resource overloads resolve text right away with the builder's context, keeping any
         * styling carried in the CharSequence.
         */
        public Builder setTitle(int titleId) {
            mParams.mTitle = mParams.mContext.getText(titleId);
            return this;
        }

        public Builder setTitle(String title) {
            mParams.mTitle = title;
            return this;
        }

        /**
         * Setting the icon by id clears any drawable set earlier, and the drawable overload clears
         * the id, so the last call wins.
         */
        public Builder setIcon(int iconId) {
            mParams.mIconId = iconId;
            mParams.mIcon = null;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            mParams.mIcon = icon;
            mParams.mIconId = 0;
            return this;
        }

        public Builder setMessage(int messageId) {
            mParams.mMessage = mParams.mContext.getText(messageId);
            return this;
        }

        public Builder setMessage(String message) {
            mParams.mMessage = message;
            return this;
        }

        public Builder setPositiveButton(String positiveText, OnClickListener onClickListener) {
            mParams.mPositiveText = positiveText;
            mParams.mPositiveButtonClickListener = onClickListener;
            return this;
        }

        public Builder setPositiveButton(int positiveTextId, OnClickListener onClickListener) {
            mParams.mPositiveText = mParams.mContext.getText(positiveTextId);
            mParams.mPositiveButtonClickListener = onClickListener;
            return this;
        }

        /**
         * Expects a color resource id, which apply resolves through mContext and uses as the
         * button background.
         */
        public Builder setPositiveButtonBackgroundColor(int positiveBtnBackgroundColor) {
            mParams.mPositiveBtnBackgroundColorId = positiveBtnBackgroundColor;
            return this;
        }

        /**
         * Expects a color resource id, which apply resolves through mContext.
         */
        public Builder setPositiveTextColor(int color) {
            mParams.mPositiveTextColor = color;
            return this;
        }

        public Builder setNegativeButton(String negativeText, OnClickListener onClickListener) {
            mParams.mNegativeText = negativeText;
            mParams.mNegativeButtonClickListener = onClickListener;
            return this;
        }

        public Builder setNegativeButton(int negativeTextId, OnClickListener onClickListener) {
            mParams.mNegativeText = mParams.mContext.getText(negativeTextId);
            mParams.mNegativeButtonClickListener = onClickListener;
            return this;
        }

        public Builder setNegativeButtonBackgroundColor(int negativeBtnBackgroundColor) {
            mParams.mNegativeBtnBackgroundColorId = negativeBtnBackgroundColor;
            return this;
        }

        public Builder setNegativeTextColor(int color) {
            mParams.mNegativeTextColorId = color;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mParams.mCancelable = cancelable;
            return this;
        }

        public SimpleDialog build() {
            // Each call creates a new fragment that shares this builder's params object.
            SimpleDialog dialog = new SimpleDialog();
            dialog.mParams = mParams;
            return dialog;
        }
    }
}
