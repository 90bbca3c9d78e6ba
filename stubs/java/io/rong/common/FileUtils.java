/*
 * Stands in for the IM client SDK (not served): file helpers for media messages (local copies, caches, bytes).
 */
package io.rong.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /** Reads a whole file; null when it can't be read. */
    public static byte[] file2byte(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            RLog.e(TAG, "file2byte " + e.getMessage());
            return null;
        }
    }

    public static byte[] file2byte(String path) {
        return path == null ? null : file2byte(new File(path));
    }

    /** Writes the bytes to dirPath/fileName (dirPath may carry a file:// prefix); the file, or null on failure. */
    public static File byte2File(byte[] data, String dirPath, String fileName) {
        if (data == null || dirPath == null || fileName == null) {
            return null;
        }
        File dir = new File(stripScheme(dirPath));
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (IOException e) {
            RLog.e(TAG, "byte2File " + e.getMessage());
            return null;
        }
    }

    /** Saves the bitmap as JPEG to dirPath/fileName; the file, or null on failure. */
    public static File convertBitmap2File(Bitmap bitmap, String dirPath, String fileName) {
        if (bitmap == null || dirPath == null || fileName == null) {
            return null;
        }
        File dir = new File(stripScheme(dirPath));
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file;
        } catch (IOException e) {
            RLog.e(TAG, "convertBitmap2File " + e.getMessage());
            return null;
        }
    }

    /** Copies the file to dirPath/fileName (dirPath may carry a file:// prefix); the copy, or null on failure. */
    public static File copyFile(File src, String dirPath, String fileName) {
        if (src == null || dirPath == null || fileName == null || !src.isFile()) {
            return null;
        }
        File dir = new File(stripScheme(dirPath));
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File dest = new File(dir, fileName);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return dest;
        } catch (IOException e) {
            RLog.e(TAG, "copyFile " + e.getMessage());
            return null;
        }
    }

    /** Copies what a file:// or content:// Uri points at into dirPath/fileName. */
    public static boolean copyFileToInternal(Context context, Uri src, String dirPath, String fileName) {
        if (context == null || src == null || dirPath == null || fileName == null) {
            return false;
        }
        File dir = new File(stripScheme(dirPath));
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (InputStream in = open(context, src);
             OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            if (in == null) {
                return false;
            }
            copy(in, out);
            return true;
        } catch (IOException e) {
            RLog.e(TAG, "copyFileToInternal " + e.getMessage());
            return false;
        }
    }

    /** Decodes a file sampled down so that it is not much bigger than width x height. */
    public static Bitmap decodeBitmapFromFile(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The bytes a file:// Uri (or plain path) points at; null when absent. */
    public static byte[] getByteFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.getPath();
        return path == null ? null : file2byte(new File(path));
    }

    /** A directory of the app's cache for the given kind, made if absent. */
    public static String getCachePath(Context context, String dir) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File file = new File(base, dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /** Name, size and type of what the Uri points at, or null when it doesn't exist. */
    public static FileInfo getFileInfoByUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        FileInfo info = new FileInfo();
        info.setUri(uri.toString());
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            if (context == null) {
                return null;
            }
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) {
                    info.setName(cursor.getString(nameIndex));
                }
                if (sizeIndex >= 0) {
                    info.setSize(cursor.getLong(sizeIndex));
                }
            } catch (RuntimeException e) {
                return null;
            }
            info.setType(context.getContentResolver().getType(uri));
        } else {
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            info.setName(file.getName());
            info.setSize(file.length());
            info.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        }
        return info;
    }

    public static long getFileSize(File file) {
        return file == null || !file.exists() ? 0 : file.length();
    }

    public static long getFileSize(String path) {
        return path == null ? 0 : getFileSize(new File(path));
    }

    /** Where downloaded media files go. */
    public static String getMediaDownloadDir(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "download");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isFileExistsWithUri(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            if (context == null) {
                return false;
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return in != null;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }
        String path = uri.getPath();
        return path != null && new File(path).exists();
    }

    /** A Uri on this device: file:// or content://. */
    public static boolean isValidateLocalUri(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.getScheme())) {
            return false;
        }
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /** Saves the bitmap into the image cache; its path. */
    public static String saveBitmapToLocal(Context context, Bitmap bitmap) {
        File file = convertBitmap2File(bitmap, getCachePath(context, "image"),
                "image_" + System.currentTimeMillis() + ".jpg");
        return file == null ? null : file.getAbsolutePath();
    }

    /** Copies the GIF behind the Uri into the image cache; its path. */
    public static String saveGifToLocal(Context context, Uri uri) {
        String dir = getCachePath(context, "image");
        String name = "gif_" + System.currentTimeMillis() + ".gif";
        return copyFileToInternal(context, uri, dir, name) ? new File(dir, name).getAbsolutePath() : null;
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().openInputStream(uri);
        }
        String path = uri.getPath();
        return path == null ? null : new FileInputStream(path);
    }

    private static String stripScheme(String path) {
        return path.startsWith("file://") ? path.substring("file://".length()) : path;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
