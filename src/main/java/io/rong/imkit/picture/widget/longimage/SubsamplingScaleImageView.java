package io.rong.imkit.picture.widget.longimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;

import io.rong.imkit.picture.photoview.PhotoView;

/**
 * Shows a large or long picture: given as a bitmap it starts as wide as the view from its top, and can be
 * zoomed and moved.
 */
public class SubsamplingScaleImageView extends PhotoView {

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the bitmap as wide as the view. */
    public void setBitmapFitX(Bitmap bitmap) {
        setFitWidth(true);
        setImageBitmap(bitmap);
    }

    /** Shows the bitmap decoded from the file at fileUri, as wide as the view. */
    public void setBitmapAndFileUri(Bitmap bitmap, Uri fileUri) {
        setBitmapFitX(bitmap);
    }
}
