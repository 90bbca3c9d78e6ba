/*
 * Builds the send-confirmation dialog for a text favorite. The constructor stores the text and the
 * layout. onStart inflates the layout, shows the text, wires both buttons and sets the window
 * width. Each button calls the listener, if one is set, and then dismisses the dialog. The window
 * is the screen width minus a margin on each side, and its height follows the message.
 */
package com.brivario.teams.favorites.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.R;

/**
 * Confirmation dialog that shows the text of the favorite about to be sent, with send and cancel.
 */
public class TextPromptDialog extends AlertDialog {
    private Context mContext;
    private int mLayoutResId;
    private String mContent;
    private OnPromptButtonClickedListener mPromptButtonClickedListener;

    public static TextPromptDialog newInstance(Context context, String content) {
        return new TextPromptDialog(context, content);
    }

    /**
     * The content may be null. onStart shows it as empty text.
     */
    public TextPromptDialog(Context context, String content) {
        super(context);
        mContext = context;
        mLayoutResId = R.layout.rce_favorites_dialog_prompt_text;
        mContent = content;
    }

    @Override
    protected void onStart() {
        // The views are rebuilt in every onStart, so a dialog shown again reflects the current
        // content.
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(mLayoutResId, null);

        TextView txtViewOK = content.findViewById(R.id.popup_dialog_button_ok);
        TextView cancelButton = content.findViewById(R.id.popup_dialog_button_cancel);
        TextView message = content.findViewById(R.id.popup_dialog_message);
        // A null content is turned into an empty string before it reaches setText.
        message.setText(mContent == null ? "" : mContent);

        // The listener runs before dismiss. With no listener, the button only closes the dialog.
        txtViewOK.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                TextPromptDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                TextPromptDialog.this.dismiss();
            }
        });

        // The content is set before the window attributes are read, changed and written back.
        setContentView(content);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // For example, a 720 px screen with the 40 dimen at 80 px gives 720 - 160 = 560 px.
        layoutParams.width = gePopupWidth();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(layoutParams);
    }

    /**
     * Returns this for chaining. The handlers read the field when pressed, so it can be set after
     * show.
     */
    public TextPromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.mPromptButtonClickedListener = listener;
        return this;
    }

    private int gePopupWidth() {
        int padding = (int) mContext.getResources().getDimension(R.dimen.rce_dimen_size_40);
        return getScreenWidth() - padding * 2;
    }

    /**
     * Width of the default display in pixels.
     */
    private int getScreenWidth() {
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * Positive means the send is confirmed and negative means it is cancelled.
     */
    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }
}
