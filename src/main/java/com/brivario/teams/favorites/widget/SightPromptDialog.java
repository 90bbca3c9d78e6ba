/*
 * Builds the send-confirmation dialog for a video favorite. The constructor only stores the
 * thumbnail URI, the length in seconds and the layout. onStart then inflates the layout, fills in
 * the formatted length, wires both buttons and loads the thumbnail. Each button calls the
 * listener, if one is set, and then dismisses the dialog. The window is sized to the screen width
 * minus a margin on each side, with its height following the content.
 */
package com.brivario.teams.favorites.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.brivario.teams.R;

import java.util.Locale;

/**
 * Confirmation dialog for sending a favorite video: its first-frame thumbnail and its length
 * (mm:ss, or h:mm:ss from one hour), with send and cancel.
 */
public class SightPromptDialog extends AlertDialog {
    /**
     * Used for the inflater, the dimension resource and the window service, so it must be a
     * context that can show a dialog.
     */
    private Context mContext;
    private int mLayoutResId;
    private Uri mThumbUri;
    private int mDuration;
    private OnPromptButtonClickedListener mPromptButtonClickedListener;

    /**
     * Same as the constructor. The listener is attached afterwards through the chaining setter.
     */
    public static SightPromptDialog newInstance(Context context, Uri thumbUri, int duration) {
        return new SightPromptDialog(context, thumbUri, duration);
    }

    public SightPromptDialog(Context context, Uri thumbUri, int duration) {
        super(context);
        mContext = context;
        mLayoutResId = R.layout.rce_favorites_dialog_prompt_sight;
        mThumbUri = thumbUri;
        // Length in seconds, the unit formatDuration expects.
        mDuration = duration;
    }

    @Override
    protected void onStart() {
        // The views are inflated and set in every onStart, so a dialog that is shown again gets
        // fresh views built from the current fields.
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(mLayoutResId, null);

        TextView txtViewOK = content.findViewById(R.id.popup_dialog_button_ok);
        TextView cancelButton = content.findViewById(R.id.popup_dialog_button_cancel);
        ImageView thumb = content.findViewById(R.id.popup_dialog_image_thumb);
        TextView duration = content.findViewById(R.id.popup_dialog_sight_duration);
        // For example, 75 seconds shows as 01:15.
        duration.setText(formatDuration(mDuration));

        // The listener runs before dismiss, while the dialog is still showing. With no listener,
        // the button only dismisses.
        txtViewOK.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                SightPromptDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                SightPromptDialog.this.dismiss();
            }
        });

        // The thumbnail is loaded only when a URI was given, SystemUtil accepts the image view's
        // context and the call is on the main thread. Otherwise the view keeps what the layout
        // gives it. A failed load shows the broken-image drawable.
        if (mThumbUri != null && SystemUtil.checkContextValid(thumb.getContext())
                && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            Glide.with(thumb.getContext())
                    .load(mThumbUri)
                    .error(R.drawable.qf_ic_image_broken)
                    .into(thumb);
        }

        // The content is set before the window attributes are read and changed, and the changed
        // attributes are written back.
        setContentView(content);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // For example, a 1080 px screen with the 40 dimen at 120 px gives 1080 - 240 = 840 px.
        layoutParams.width = gePopupWidth();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(layoutParams);
    }

    /**
     * Returns this so it can be chained after newInstance. The click handlers read the field when
     * pressed, so it also works after show.
     */
    public SightPromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.mPromptButtonClickedListener = listener;
        return this;
    }

    /**
     * Zero or negative gives 00:00. Below 3600 it gives mm:ss, so 75 becomes 01:15. From one hour
     * on it gives h:mm:ss, so 3725 becomes 1:02:05. Locale.US keeps ASCII digits whatever the
     * device language is.
     */
    private static String formatDuration(int seconds) {
        if (seconds <= 0) {
            return "00:00";
        }
        if (seconds < 3600) {
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * The dimension is converted to pixels, truncated and taken off both sides.
     */
    private int gePopupWidth() {
        int padding = (int) mContext.getResources().getDimension(R.dimen.rce_dimen_size_40);
        return getScreenWidth() - padding * 2;
    }

    private int getScreenWidth() {
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // Width of the default display in pixels.
        return display.getWidth();
    }

    /**
     * The positive button means send and the negative button means cancel. Each is called once per
     * press, just before the dialog closes.
     */
    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }
}
