/*
 * Shows a prompt that cannot be cancelled, with content inflated from a layout resource each time
 * the dialog starts. Callers create it through newInstance, optionally set a listener and a
 * layout, and then show it. onStart wires the yes, no and privacy-text views to the listener and
 * sizes the window. Yes and no both report to the listener and then dismiss. Tapping the privacy
 * text only reports and leaves the dialog open.
 */
package cn.rongcloud.rce.kit.ui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

public class PrivacyDialog extends AlertDialog {

    private OnPromptButtonClickedListener mPromptButtonClickedListener;

    /**
     * Read only in onStart, so setLayoutRes takes effect on the next start. Any replacement layout
     * must contain the same view ids, or the findViewById lookups return null.
     */
    private int mLayoutResId = R.layout.rce_dialog_privacy_tips;

    private Context mContext;

    public static PrivacyDialog newInstance(Context context) {
        return new PrivacyDialog(context);
    }


    private PrivacyDialog(Context context) {
        super(context, R.style.rce_alertdialog_window);
        this.mContext = context;
        getWindow().setBackgroundDrawableResource(R.drawable.layout_round_bg12);
        // Back presses and outside taps cannot close the dialog, so it ends only through the yes
        // or no views.
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_dialog = inflater.inflate(mLayoutResId, null);

        TextView tvPrivacy = (TextView) popup_dialog.findViewById(R.id.popup_dialog_tv_privacy);
        TextView btnYes = (TextView) popup_dialog.findViewById(R.id.popup_dialog_btn_yes);
        TextView btnNo = (TextView) popup_dialog.findViewById(R.id.popup_dialog_btn_no);
        View popupDialogPromptButton = popup_dialog.findViewById(R.id.popup_dialog_prompt_button);
        View line = popup_dialog.findViewById(R.id.line);

        // The listener field is read when the click happens, not when onStart runs, so a listener
        // set after showing still receives the callbacks.
        btnYes.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                dismiss();
            }
        });

        btnNo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                dismiss();
            }
        });
        // There is no dismiss here, so the dialog stays visible after the privacy callback.
        tvPrivacy.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPrivacyClicked();
                }
            }
        });
        setContentView(popup_dialog);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = gePopupWidth();
        // The width is fixed to the computed value, while the height follows the inflated content.
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attributes);
    }


    public PrivacyDialog setPromptButtonClickedListener(OnPromptButtonClickedListener promptButtonClickedListener) {
        mPromptButtonClickedListener = promptButtonClickedListener;
        return this;
    }

    public PrivacyDialog setLayoutRes(int layoutResId) {
        mLayoutResId = layoutResId;
        return this;
    }

    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();

        void onPrivacyClicked();
    }

    /**
     * The padding is subtracted twice, once per side: for a 1080px screen and a dimension
     * resolving to 40px, the width is 1080 - 80 = 1000.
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
