/*
 * Stands in for the IM client SDK (not served): decoding of the images that image messages carry, scaled for
 * thumbnails and for sending.
 */
package io.rong.message.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    private BitmapUtil() {
    }

    /** The image behind a file:// or content:// Uri, as it is; null when it can't be decoded. */
    public static Bitmap getFactoryBitmap(Context context, Uri uri) {
        return decode(context, uri, 1);
    }

    /**
     * A thumbnail whose longer side is at most maxSize, unless that would make its shorter side smaller than
     * minSize (then the shorter side is minSize).
     */
    public static Bitmap getThumbBitmap(Context context, Uri uri, int maxSize, int minSize) {
        int[] bounds = bounds(context, uri);
        if (bounds == null) {
            return null;
        }
        int longer = Math.max(bounds[0], bounds[1]);
        int shorter = Math.min(bounds[0], bounds[1]);
        float scale = longer > maxSize ? (float) maxSize / longer : 1f;
        if (shorter * scale < minSize && shorter > 0) {
            scale = Math.min(1f, (float) minSize / shorter);
        }
        return scaled(context, uri, bounds, Math.round(bounds[0] * scale), Math.round(bounds[1] * scale));
    }

    /** The image scaled down (keeping its aspect) to fit within width x height. */
    public static Bitmap getResizedBitmap(Context context, Uri uri, int width, int height) {
        int[] bounds = bounds(context, uri);
        if (bounds == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) width / bounds[0], (float) height / bounds[1]));
        return scaled(context, uri, bounds, Math.round(bounds[0] * scale), Math.round(bounds[1] * scale));
    }

    private static Bitmap scaled(Context context, Uri uri, int[] bounds, int width, int height) {
        int sample = 1;
        while (bounds[0] / (sample * 2) >= width && bounds[1] / (sample * 2) >= height) {
            sample *= 2;
        }
        Bitmap bitmap = decode(context, uri, sample);
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static int[] bounds(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) {
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    private static Bitmap decode(Context context, Uri uri, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try (InputStream in = open(context, uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context == null ? null : context.getContentResolver().openInputStream(uri);
        }
        String path = uri.getPath();
        return path == null ? null : new java.io.FileInputStream(path);
    }
}
