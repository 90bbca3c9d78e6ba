package com.brivario.teamslib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes images picked or drawn by the app into its own cache folder, so they can be uploaded or
 * shared as plain files. Each call writes a new file and returns its absolute path ("" when
 * nothing could be written).
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final String IMAGE_DIR = "image";

    private FileUtils() {
    }

    /**
     * Decodes the file scaled down by a power of two while it stays at least width x height.
     */
    public static Bitmap decodeBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Saves the bitmap as a JPEG (quality 100) and returns the file's path.
     */
    public static String saveBitmapToLocal(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            return "";
        }
        File file = newImageFile(context, ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToLocal", e);
            file.delete();
            return "";
        }
    }

    /**
     * Copies the GIF behind the uri byte for byte (so it keeps its frames) and returns the file's
     * path.
     */
    public static String saveGifToLocal(Context context, Uri uri) {
        if (context == null || uri == null) {
            return "";
        }
        File file = newImageFile(context, ".gif");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                file.delete();
                return "";
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "saveGifToLocal", e);
            file.delete();
            return "";
        }
    }

    private static File newImageFile(Context context, String suffix) {
        File dir = new File(context.getCacheDir(), IMAGE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, System.currentTimeMillis() + "_" + System.nanoTime() % 100000 + suffix);
    }
}
