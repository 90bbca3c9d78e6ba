/*
 * True only when both the running system and the app's targetSdkVersion are at least Android Q;
 * the context is read only on Android Q and later.
 */
package cn.rongcloud.common.util;

import android.content.Context;
import android.os.Build;

/**
 * 分区存储判断：系统与应用的 targetSdkVersion 都到了 Android Q 才走 MediaStore。
 */
public class CommLibStorageUtils {

    public static boolean isBuildAndTargetForQ(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q;
    }
}
