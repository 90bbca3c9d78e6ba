/*
 * Shows a confirmation popup for a contact card: a picture loaded by Glide from the given URL and
 * the staff name, with OK and cancel buttons. The constructor only stores the inputs. onStart
 * inflates the layout, fills and wires the views, and sizes the window, and it runs again on every
 * start. Either button first notifies the optional listener and then dismisses the dialog. The
 * window is the default display width minus twice the rce_dimen_size_40 padding, and its height
 * wraps the content.
 */
package com.brivario.teams.favorites.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.brivario.teams.R;

public class ContactCardPromptDialog extends AlertDialog {
    private Context mContext;
    private ImageView imageView;
    private TextView tvStaffName;
    private int mLayoutResId;
    private String mImageUrl;
    private final String mStaffName;
    /**
     * Read when a button is clicked, so it may be set before or after show(); while null, both
     * buttons only dismiss.
     */
    private OnPromptButtonClickedListener mPromptButtonClickedListener;

    /**
     * 实例化一个Dialog对象
     *
     * @param context
     * @param imageUrl
     * @param staffName
     * @return
     */
    public static ContactCardPromptDialog newInstance(Context context,String imageUrl, String staffName) {
        return new ContactCardPromptDialog(context,imageUrl, staffName);
    }

    public ContactCardPromptDialog(Context context, String imageUrl, String staffName) {
        super(context);
        mContext = context;
        // Layout resource inflated in onStart; only the constructor sets it.
        mLayoutResId = R.layout.rce_favorites_dialog_prompt_contact_card;
        mImageUrl = imageUrl;
        mStaffName = staffName;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the size comes from the window attributes set at the end of
        // this method instead.
        View content = inflater.inflate(mLayoutResId, null);

        TextView txtViewOK = (TextView) content.findViewById(R.id.popup_dialog_button_ok);
        TextView cancelButton = (TextView) content.findViewById(io.rong.imkit.R.id.popup_dialog_button_cancel);
        imageView = (ImageView)content.findViewById(R.id.rc_img);
        tvStaffName = (TextView) content.findViewById(R.id.tv_staff_name);

        // Glide loads asynchronously and is bound to the dialog's context, so the picture may
        // appear after the dialog is already visible.
        Glide.with(getContext())
                .load(mImageUrl)
                .into(imageView);
        tvStaffName.setText(mStaffName);

        txtViewOK.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                // Dismisses whether or not a listener is set, and only after the callback has
                // returned.
                ContactCardPromptDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                ContactCardPromptDialog.this.dismiss();
            }
        });

        setContentView(content);
        // Window attributes are changed after setContentView, once the content is attached to the
        // window.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        layoutParams.width = gePopupWidth();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        this.getWindow().setAttributes(layoutParams);

    }

    public ContactCardPromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.mPromptButtonClickedListener = listener;
        return this;
    }

    /**
     * Example: on a 1080-pixel-wide display where the dimension resolves to 120.0 pixels, the
     * width is 1080 - 2 × 120 = 840. The float dimension is truncated by the int cast before
     * doubling.
     */
    private int gePopupWidth() {
        int padding = (int) mContext.getResources().getDimension(R.dimen.rce_dimen_size_40);
        return getScreenWidth() - padding * 2;
    }

    /**
     * Uses the width of the default display in pixels, not the width of the window or activity
     * that hosts the dialog.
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
