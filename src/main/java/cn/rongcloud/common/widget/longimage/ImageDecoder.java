package cn.rongcloud.common.widget.longimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Decodes the image at a Uri into a bitmap.
 */
public interface ImageDecoder {
    /**
     * Decoding failures may be thrown as any Exception type.
     */
    Bitmap decode(Context context, Uri uri) throws Exception;
}
