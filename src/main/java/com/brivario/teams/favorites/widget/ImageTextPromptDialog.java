/*
 * Confirmation popup with an image loaded from a URI string through GlideKitImageEngine and a
 * title text, plus OK and cancel buttons. Each button notifies the optional listener and then
 * dismisses the dialog. A default image resource id can be set with setDefaultImageRes. onStart
 * reads it when it runs, so it must be set before show() to be passed to the engine. The window is
 * sized to the display width less the padding on both sides.
 */
package com.brivario.teams.favorites.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.R;

import io.rong.imkit.GlideKitImageEngine;

public class ImageTextPromptDialog extends AlertDialog {
    private Context mContext;
    private int mLayoutResId;
    private String mUri;
    private String mTitle;
    /**
     * Read at click time; while null, the buttons only dismiss.
     */
    private OnPromptButtonClickedListener mPromptButtonClickedListener;

    /**
     * Stays 0 until setDefaultImageRes is called, and is passed to the image engine as it is.
     */
    private int mDefaultResId;

    /**
     * 实例化一个Dialog对象
     * @param context
     * @param uri
     * @param title
     * @return
     */
    public static ImageTextPromptDialog newInstance(Context context, String uri, String title) {
        return new ImageTextPromptDialog(context, uri, title);
    }

    public ImageTextPromptDialog(Context context, String uri, String title) {
        super(context);
        mContext = context;
        mLayoutResId = R.layout.rce_favorites_dialog_prompt_image_text;
        mUri = uri;
        mTitle = title;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(mLayoutResId, null);

        TextView txtViewOK = (TextView)content.findViewById(R.id.popup_dialog_button_ok);
        TextView cancelButton = (TextView)content.findViewById(io.rong.imkit.R.id.popup_dialog_button_cancel);
        ImageView imageView = (ImageView) content.findViewById(R.id.popup_dialog_image);
        TextView popup_dialog_title = (TextView)content.findViewById(R.id.popup_dialog_title);

        txtViewOK.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                ImageTextPromptDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                ImageTextPromptDialog.this.dismiss();
            }
        });

        // A null URI skips loading, so the view keeps what the layout sets; an empty string is
        // still passed to the engine.
        if (mUri != null) {
            GlideKitImageEngine.getInstance().loadImage(imageView.getContext(), mUri, mDefaultResId, imageView);
        }

        // A null or empty title leaves the layout's own text in place.
        if (!TextUtils.isEmpty(mTitle)) {
            popup_dialog_title.setText(mTitle);
        }

        setContentView(content);
        // Window attributes are changed after setContentView so they apply to the attached
        // content.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        layoutParams.width = gePopupWidth();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        this.getWindow().setAttributes(layoutParams);

    }

    /**
     * Returns nothing, so unlike setPromptButtonClickedListener it cannot be chained.
     */
    public void setDefaultImageRes(int defaultImageRes) {
        mDefaultResId = defaultImageRes;
    }

    public ImageTextPromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.mPromptButtonClickedListener = listener;
        return this;
    }

    /**
     * Example: with a 720-pixel display and the dimension at 80 pixels, the width is 720 - 2 × 80
     * = 560.
     */
    private int gePopupWidth() {
        int padding = (int)mContext.getResources().getDimension(R.dimen.rce_dimen_size_40);
        return getScreenWidth() - padding * 2;
    }
    private int getScreenWidth() {
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        return display.getWidth();
    }

    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();
        void onNegativeButtonClicked();
    }
}
