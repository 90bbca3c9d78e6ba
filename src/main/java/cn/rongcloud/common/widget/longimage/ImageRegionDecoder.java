package cn.rongcloud.common.widget.longimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Decodes regions of the image at a Uri into bitmaps.
 */
public interface ImageRegionDecoder {
    /**
     * Prepares the decoder for the Uri. Failures are thrown as any Exception type.
     */
    Point init(Context context, Uri uri) throws Exception;

    Bitmap decodeRegion(Rect sRect, int sampleSize);

    boolean isReady();

    void recycle();
}
