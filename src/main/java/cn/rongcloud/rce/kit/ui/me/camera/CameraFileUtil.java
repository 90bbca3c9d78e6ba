/*
 * Resolves a "camera_img" photo directory and caches its path in a static field. It tries the
 * first external media directory first and falls back to the app's internal files directory. Both
 * accessors create the directory before returning it, and newFile asks FileUtil for a new ".jpg"
 * file inside a given directory.
 */
package cn.rongcloud.rce.kit.ui.me.camera;

import android.content.Context;

import cn.rongcloud.common.ContextManager;

import java.io.File;

public class CameraFileUtil {
    private static final String TAG = "CameraFileUtil";
    /**
     * This date-time pattern goes to FileUtil.newFile together with FILENAME as the suffix.
     */
    public static final String PHOTO_EXTENSION = "yyyy-MM-dd-HH-mm-ss-SSS";
    public static final String FILENAME = ".jpg";
    private static final String dirFileName = "camera_img";
    private static String dirPath;

    public static File getOutputDirectoryFile() {
        mkDirPath();
        return FileUtil.newFile(dirPath);
    }

    public static String getOutputDirectory() {
        mkDirPath();
        return dirPath;
    }

    /**
     * Runs its body only while dirPath is null; after the first success the cached path is
     * returned without rechecking the disk.
     */
    private static void mkDirPath() {
        if (dirPath == null) {
            boolean isSuccess = false;
            Context mContext = ContextManager.getContext();
            File[] externalFilesDirs = mContext.getExternalMediaDirs();
            if (externalFilesDirs != null && externalFilesDirs.length > 0) {
                File dir = externalFilesDirs[0];
                if (dir != null) {
                    dirPath = dir.getPath() + File.separator + dirFileName;
                    isSuccess = FileUtil.mkdirs(dirPath);
                }
            }
            // The fallback runs when there are no external media dirs, when the first one is null,
            // or when mkdirs there fails; the result of the second mkdirs is not checked.
            if (!isSuccess) {
                dirPath = mContext.getFilesDir().getPath() + File.separator + dirFileName;
                FileUtil.mkdirs(dirPath);
            }
        }
    }

    public static File newFile(File outputDirectory) {
        return FileUtil.newFile(outputDirectory, PHOTO_EXTENSION, FILENAME);

    }

}
