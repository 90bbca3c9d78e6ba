package cn.rongcloud.rce.kit.ui.me.camera;

import android.content.Context;
import android.net.Uri;

import cn.rongcloud.common.util.UriTofilePath;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers of the avatar camera and the picture pickers.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * The file-system path a picked or captured image's uri stands for, or null when it has none.
     */
    public static String getRealFilePathFromUri(Context context, Uri uri) {
        return UriTofilePath.getFilePathByUri(context, uri);
    }

    /**
     * Makes the directory and any missing parents; true when it exists afterwards.
     */
    public static boolean mkdirs(String dirPath) {
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static File newFile(String path) {
        return new File(path);
    }

    /**
     * A file in directory named by the current time in the given date pattern, followed by
     * extension, e.g. 2024-05-01-09-30-00-123.jpg.
     */
    public static File newFile(File directory, String pattern, String extension) {
        String name = new SimpleDateFormat(pattern, Locale.US).format(new Date()) + extension;
        return new File(directory, name);
    }
}
