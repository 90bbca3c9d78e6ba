/*
 * String helpers classify paths and derive file extensions and MIME types. saveWebDataToAlbum
 * picks one of three ways to decode an image based on the form of its input, then hands the bitmap
 * to CommStorageUtils.
 */
package cn.rongcloud.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 文件名、路径与网页图片保存相关的工具。
 */
public class FileUtil {

    private static final String DATA_IMAGE_PREFIX = "data:image";
    private static final String BASE64_MARK = ";base64,";

    /**
     * 是否为网络地址（http/https）。
     */
    public static boolean isWebFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String lower = path.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * 文件扩展名（不含点），没有扩展名时返回 null，例如 "a.tar.gz" 返回 "gz"。
     */
    public static String getSuffix(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // A trailing dot gives null ("file." gives null); a leading dot does not, so ".gitignore"
        // gives "gitignore".
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1);
    }

    /**
     * 由文件名或扩展名得到 MIME 类型，未知时为通配类型。
     */
    public static String getMimeTypeByFileType(String fileNameOrType) {
        String suffix = getSuffix(fileNameOrType);
        if (suffix == null) {
            // A bare type with no dot, such as "pdf", is looked up as itself; "report.PDF" yields
            // "PDF", which is lower-cased to "pdf" for the lookup.
            suffix = fileNameOrType;
        }
        String mime = suffix == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.toLowerCase(Locale.ROOT));
        return TextUtils.isEmpty(mime) ? "*/*" : mime;
    }

    /**
     * 是否为指向已存在本地文件的 Uri（file scheme 或无 scheme 的路径）。
     */
    public static boolean isValidateLocalUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme != null && !ContentResolver.SCHEME_FILE.equals(scheme)) {
            return false;
        }
        String path = uri.getPath();
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static String getRealFilePathFromUri(Context context, Uri uri) {
        return UriTofilePath.getFilePathByUri(context, uri);
    }

    /**
     * 保存网页中的图片到系统相册：支持 "data:image/...;base64," 数据和 http(s) 地址。
     * 需在子线程调用；失败时由 CommStorageUtils 提示。
     */
    public static void saveWebDataToAlbum(Context context, String data) {
        if (context == null || TextUtils.isEmpty(data)) {
            return;
        }
        Bitmap bitmap = null;
        try {
            if (data.startsWith(DATA_IMAGE_PREFIX) && data.contains(BASE64_MARK)) {
                // Decodes everything after the first ";base64," mark, so
                // "data:image/png;base64,ABCD" decodes "ABCD".
                byte[] bytes = Base64.decode(data.substring(data.indexOf(BASE64_MARK) + BASE64_MARK.length()), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else if (isWebFile(data)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(data).openConnection();
                // The connect and the read each wait at most 15 seconds.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // try-with-resources closes the stream first, then finally releases the
                // connection, even when decoding throws.
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            } else {
                // Anything else is treated as a local file; for a plain path, Uri.parse returns it
                // unchanged as the path.
                bitmap = BitmapFactory.decodeFile(Uri.parse(data).getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after a failed decode or an exception, with bitmap still null.
        CommStorageUtils.savePicBitMapToPublicDir(context, bitmap);
    }
}
