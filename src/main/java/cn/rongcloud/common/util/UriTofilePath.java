/*
 * Resolves a Uri to a local path: file and scheme-less Uris give their path part, and content Uris
 * read the MediaStore DATA column from the provider. Any other scheme, a null context, an empty or
 * failed query, or a missing column gives null.
 */
package cn.rongcloud.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 由 Uri 取得本地文件路径。
 */
public class UriTofilePath {

    /**
     * file 与无 scheme 的 Uri 直接取 path；content Uri 读取 MediaStore 的 _data 列。
     * 取不到时返回 null。
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) && context != null) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // try-with-resources closes the cursor on every path; an exception from the query is
            // printed and the method falls through to null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        // The column value may itself be null, and it is returned as is.
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
