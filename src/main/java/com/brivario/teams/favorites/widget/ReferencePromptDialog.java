/*
 * Confirmation popup showing a thumbnail of a Uri, loaded through GlideKitImageEngine, with OK and
 * cancel buttons. The constructor stores the Uri. onStart inflates the layout, starts the load,
 * and wires the buttons, which notify the optional listener and then dismiss. The window is the
 * default display width minus twice the rce_dimen_size_40 padding, with its height wrapping the
 * content.
 */
package com.brivario.teams.favorites.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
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

public class ReferencePromptDialog extends AlertDialog {
    private Context mContext;
    private int mLayoutResId;
    /**
     * May be null; then the thumbnail keeps what the layout sets.
     */
    private Uri mUri;
    /**
     * Read at click time, so it may be set before or after show(); while null, the buttons only
     * dismiss.
     */
    private OnPromptButtonClickedListener mPromptButtonClickedListener;

    /**
     * 实例化一个Dialog对象
     * @param context
     * @param uri
     * @return
     */
    public static ReferencePromptDialog newInstance(Context context, Uri uri) {
        return new ReferencePromptDialog(context, uri);
    }

    public ReferencePromptDialog(Context context, Uri uri) {
        super(context);
        mContext = context;
        mLayoutResId = R.layout.rce_favorites_dialog_prompt_reference;
        mUri = uri;
    }


    @Override
    protected void onStart() {
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(mLayoutResId, null);

        TextView txtViewOK = (TextView)content.findViewById(R.id.popup_dialog_button_ok);
        TextView cancelButton = (TextView)content.findViewById(io.rong.imkit.R.id.popup_dialog_button_cancel);
        ImageView thumb = (ImageView) content.findViewById(R.id.popup_dialog_image_thumb);

        txtViewOK.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                ReferencePromptDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                ReferencePromptDialog.this.dismiss();
            }
        });

        // No default resource id is passed here, and no load callback changes the buttons, so OK
        // stays visible even if the image fails to load.
        if (mUri != null) {
            GlideKitImageEngine.getInstance().loadImage(thumb.getContext(), mUri, thumb);
        }
        setContentView(content);
        // Window attributes are changed after setContentView so they apply to the attached
        // content.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        layoutParams.width = gePopupWidth();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        this.getWindow().setAttributes(layoutParams);

    }

    public ReferencePromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.mPromptButtonClickedListener = listener;
        return this;
    }

    /**
     * Example: on a 1080-pixel display with the dimension at 120 pixels, the width is 1080 - 240 =
     * 840.
     */
    private int gePopupWidth() {
        int padding = (int)mContext.getResources().getDimension(R.dimen.rce_dimen_size_40);
        return getScreenWidth() - padding * 2;
    }
    /**
     * Uses the default display's width in pixels, not the width of the window that hosts the
     * dialog.
     */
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
