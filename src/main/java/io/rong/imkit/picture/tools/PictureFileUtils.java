package io.rong.imkit.picture.tools;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Files of the picture picker and the camera. */
public final class PictureFileUtils {

    /** The picture file type of createCameraFile (its other type is a video). */
    public static final int TYPE_IMAGE = 0;

    private PictureFileUtils() {
    }

    /** A new file in the app's pictures folder for the camera: a ".jpg" (type 0) or a ".mp4". */
    public static File createCameraFile(Context context, int type, String fileName, String format) {
        File folder = context.getExternalFilesDir(type == TYPE_IMAGE ? "Pictures" : "Movies");
        if (folder == null) {
            folder = new File(context.getFilesDir(), type == TYPE_IMAGE ? "Pictures" : "Movies");
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String ending = TextUtils.isEmpty(format) ? (type == TYPE_IMAGE ? ".jpg" : ".mp4") : format;
        String name = TextUtils.isEmpty(fileName)
                ? (type == TYPE_IMAGE ? "IMG_" : "VID_")
                + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + ending
                : fileName;
        return new File(folder, name);
    }

    /** The address other apps (the camera) may write the file through. */
    public static Uri parUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
    }

    /** How far the photo is turned, by its EXIF data (0, 90, 180 or 270). */
    public static int readPictureDegree(Context context, String path) {
        try {
            ExifInterface exif;
            if (path != null && path.startsWith("content://")) {
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
                    if (in == null) {
                        return 0;
                    }
                    exif = new ExifInterface(in);
                }
            } else {
                exif = new ExifInterface(path);
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** Turns the picture file by the degrees and writes it back, upright (nothing for 0 or a content address). */
    public static void rotateImage(int degree, String path) {
        if (degree == 0 || path == null || path.startsWith("content://")) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try (OutputStream out = new FileOutputStream(path)) {
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
        } catch (IOException e) {
            // The original stays as it was.
        } finally {
            if (rotated != bitmap) {
                rotated.recycle();
            }
            bitmap.recycle();
        }
    }

    /** Size in bytes of the file at a path or content address (0 when unknown). */
    public static long getMediaSize(Context context, String path) {
        if (path == null) {
            return 0;
        }
        if (path.startsWith("content://")) {
            try (Cursor cursor = context.getContentResolver().query(Uri.parse(path),
                    new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            } catch (RuntimeException e) {
                return 0;
            }
            return 0;
        }
        return new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path).length();
    }
}
