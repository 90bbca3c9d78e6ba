/*
 * Confirmation popup showing a thumbnail of an image Uri loaded with Glide. The OK button and its
 * divider line are shown only once the bitmap loads. On a failed load they are hidden, a toast
 * says the file was cleaned and not sent, and the broken-image drawable is shown, which leaves
 * only cancel. Both buttons notify the optional listener and then dismiss. If the context is not
 * valid or onStart runs off the main thread, it returns before setContentView and the window
 * sizing.
 */
package com.brivario.teams.favorites.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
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
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brivario.teams.R;

public class ImagePromptDialog extends AlertDialog {
    private Context mContext;
    private int mLayoutResId;
    /**
     * May be null, in which case no thumbnail is loaded and the OK button keeps the visibility set
     * by the layout.
     */
    private Uri mUri;
    private OnPromptButtonClickedListener mPromptButtonClickedListener;

    /**
     * 实例化一个Dialog对象
     * @param context
     * @param uri
     * @return
     */
    public static ImagePromptDialog newInstance(Context context, Uri uri) {
        return new ImagePromptDialog(context, uri);
    }

    public ImagePromptDialog(Context context, Uri uri) {
        super(context);
        mContext = context;
        mLayoutResId = R.layout.rce_favorites_dialog_prompt_image;
        mUri = uri;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(mLayoutResId, null);

        // Final so that the Glide callbacks can change its visibility after the load finishes.
        final TextView txtViewOK = (TextView)content.findViewById(R.id.popup_dialog_button_ok);
        final View line = (View) content.findViewById(R.id.line);
        TextView cancelButton = (TextView)content.findViewById(io.rong.imkit.R.id.popup_dialog_button_cancel);
        final ImageView thumb = (ImageView) content.findViewById(R.id.popup_dialog_image_thumb);

        txtViewOK.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onPositiveButtonClicked();
                }
                ImagePromptDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (mPromptButtonClickedListener != null) {
                    mPromptButtonClickedListener.onNegativeButtonClicked();
                }
                ImagePromptDialog.this.dismiss();
            }
        });

        if (mUri != null) {
            // The early return also skips setContentView and the window sizing, so the dialog then
            // shows without this inflated content.
            if(!SystemUtil.checkContextValid(thumb.getContext()) ||!Thread.currentThread().equals(Looper.getMainLooper().getThread())){
                return;
            }
            // Clears any earlier request on this view before starting a new one.
            Glide.with(thumb.getContext()).clear(thumb);
            Glide.with(thumb.getContext())
                    .asBitmap()
                    .load(mUri)
                     .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Hiding OK together with the line keeps the user from confirming an image
                        // that could not be read.
                        txtViewOK.setVisibility(View.GONE);
                        line.setVisibility(View.GONE);
                        ToastUtil.showToast(R.string.favorites_file_cleaned_not_sent);
                        // Returning false lets Glide still apply the error drawable set below.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        txtViewOK.setVisibility(View.VISIBLE);
                        line.setVisibility(View.VISIBLE);
                        // Returning false lets Glide put the bitmap into the view itself.
                        return false;// 显示图片
                    }
                })
                     .diskCacheStrategy(DiskCacheStrategy.ALL)
                   .error(R.drawable.qf_ic_image_broken)
                    .into(thumb);
        }

        setContentView(content);
        // Reached only when the image guard above passed or mUri is null.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        layoutParams.width = gePopupWidth();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        this.getWindow().setAttributes(layoutParams);

    }

    public ImagePromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.mPromptButtonClickedListener = listener;
        return this;
    }

    /**
     * Example: on a 1080-pixel display with the dimension at 120 pixels, the width is 840; the int
     * cast truncates the float first.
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
