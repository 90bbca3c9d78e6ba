/*
 * Creates MediaStore picture entries for camera photos and reads picture sizes from file headers
 * without decoding pixels. The camera helper also reads the EXIF orientation and swaps width and
 * height for quarter-turned photos, so the pair matches how the photo is meant to stand. The local
 * helper reports the stored size as it is.
 */
package io.rong.imkit.picture.tools;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Picture sizes and the MediaStore entry a camera photo is written to. */
public final class MediaUtils {

    private MediaUtils() {
    }

    /** A new picture entry in the shared Pictures folder for the camera to write to, or null. */
    public static Uri createImageUri(Context context) {
        ContentValues values = new ContentValues();
        // A name down to the millisecond keeps repeated shots apart.
        values.put(MediaStore.Images.Media.DISPLAY_NAME,
                "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // MediaStore has RELATIVE_PATH only from Android 10 on, so it is left out on older
        // versions.
        if (SdkVersionUtils.checkedAndroid_Q()) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        try {
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Width and height of a camera photo at a path or content address, turned as the photo is meant to stand. */
    public static int[] getCameraImageWidthOrHeight(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the headers are read: outWidth and outHeight are filled, and no bitmap is made.
        options.inJustDecodeBounds = true;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (path != null && path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            } catch (IOException | RuntimeException e) {
                // Unreadable content gives {0, 0}.
                return new int[]{0, 0};
            }
            // Opened a second time because decodeStream has used up the first stream.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in != null) {
                    orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                }
            } catch (IOException | RuntimeException e) {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
        } else {
            BitmapFactory.decodeFile(path, options);
            try {
                orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException | RuntimeException e) {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
        }
        // A photo stored as 4000x3000 with ROTATE_90 reports {3000, 4000}; other orientations,
        // mirrored ones included, keep the stored order.
        boolean turned = orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270;
        return turned ? new int[]{options.outHeight, options.outWidth} : new int[]{options.outWidth, options.outHeight};
    }

    /** Width and height of the picture file. */
    public static int[] getLocalImageWidthOrHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // BitmapFactory sets -1 when the file can't be decoded; this raises it to 0.
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }
}
