/*
 * Read-only access to one static custom save directory; isSavePathEmpty treats both null and an
 * empty string as not configured.
 */
package cn.rongcloud.common.util;

import android.text.TextUtils;

/**
 * 自定义的文件保存根目录；未配置时 CommStorageUtils 用默认目录。
 */
public class CommSavePathUtils {

    private static String savePath;

    public static boolean isSavePathEmpty() {
        return TextUtils.isEmpty(savePath);
    }

    public static String getSavePath() {
        return savePath;
    }
}
