package cn.rongcloud.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uri 与本地文件之间的转换。
 */
public class UriUtils {

    /**
     * Folder under getCacheDir that holds the copies; a copy with the same name as an earlier one
     * overwrites it.
     */
    private static final String SHARE_CACHE_DIR = "uri_cache";

    /**
     * file Uri 直接返回对应文件；content Uri 先取真实路径，取不到可读文件时复制到缓存目录。
     * 失败返回 null。
     */
    public static File uriToFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath() == null ? null : new File(uri.getPath());
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String path = UriTofilePath.getFilePathByUri(context, uri);
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                // A path that does not exist or cannot be read falls through to copying the
                // content.
                if (file.exists() && file.canRead()) {
                    return file;
                }
            }
            // With a null context the name query fails inside its own catch, and copyUri2Cache
            // then returns null.
            return copyUri2Cache(context, uri, queryDisplayName(context, uri));
        }
        return null;
    }

    /**
     * 把 Uri 的内容复制到缓存目录下名为 fileName 的文件（名为空时用当前时间戳），失败返回 null。
     */
    public static File copyUri2Cache(Context context, Uri uri, String fileName) {
        if (context == null || uri == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), SHARE_CACHE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // Only the last name part of fileName is kept, so "a/b.txt" becomes "b.txt" and the copy
        // stays inside the cache folder; an empty name uses the current time in milliseconds.
        String name = TextUtils.isEmpty(fileName) ? String.valueOf(System.currentTimeMillis()) : new File(fileName).getName();
        File target = new File(dir, name);
        // Both streams are closed on every path, the output before the input.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return target;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy deletes the target so no partial file stays in the cache folder.
            target.delete();
            return null;
        }
    }

    /**
     * 给本地路径加上 "file://" 前缀；空串原样返回，已有 scheme 的不再添加。
     */
    public static String addScheme(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (Uri.parse(path).getScheme() != null) {
            return path;
        }
        return "file://" + path;
    }

    private static String queryDisplayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the provider gives no display name, the last path segment of the Uri is used; it
        // can be null, which copyUri2Cache treats as empty.
        return uri.getLastPathSegment();
    }
}
