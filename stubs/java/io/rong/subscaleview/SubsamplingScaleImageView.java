/*
 * Stands in for the IM SDK's large-image view (not served): a plain ImageView that shows, fitted to its bounds,
 * the image it is given: a bitmap, or the image file when only a file is given.
 */
package io.rong.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SubsamplingScaleImageView extends ImageView {

    public SubsamplingScaleImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Shows the bitmap across the view's width. */
    public void setBitmapFitX(Bitmap bitmap) {
        setScaleType(ScaleType.FIT_CENTER);
        setImageBitmap(bitmap);
    }

    /** Shows the bitmap; without one, the image of the file. */
    public void setBitmapAndFileUri(Bitmap bitmap, Uri fileUri) {
        if (bitmap == null && fileUri != null && fileUri.getPath() != null) {
            bitmap = BitmapFactory.decodeFile(fileUri.getPath());
        }
        setScaleType(ScaleType.FIT_CENTER);
        setImageBitmap(bitmap);
    }
}
