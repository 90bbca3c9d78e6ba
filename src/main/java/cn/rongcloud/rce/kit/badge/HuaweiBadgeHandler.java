/*
 * Sets the app icon badge on one manufacturer's launcher through that launcher's content provider.
 * The constructor resolves the app's package and launch activity. Each updateBadgeCount first
 * checks the installed launcher version and, only if it is supported, queues the provider call on
 * a single background thread. That keeps the call off the caller's thread and applies counts one
 * at a time in the order they were submitted.
 */
package cn.rongcloud.rce.kit.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.RLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HuaweiBadgeHandler implements IBadgeHandler {

    private static final String TAG = "HuaweiBadgeHandler";
    private String launchClassName;
    private String packageName;

    private Context context;

    /**
     * Becomes true once a supported launcher version is seen; a failed version lookup leaves the
     * previous value in place.
     */
    private boolean isSupportedBade = false;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    HuaweiBadgeHandler(Context context) {
        this.context = context;
        // A missing launch intent or component throws inside this try and leaves launchClassName
        // null, which later turns badges off.
        try {
            packageName = context.getPackageName();
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            ComponentName componentName = launchIntent.getComponent();
            launchClassName = componentName.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateBadgeCount(int count) {
        checkIsSupportedByVersion();
        if (isSupportedBade) {
            ChangeBadgeRunnable runnable = new ChangeBadgeRunnable(count);
            executorService.submit(runnable);
        }
    }

    /**
     * 检查华为桌面版本是否支持桌面角标（versionCode >= 63025）
     */
    private void checkIsSupportedByVersion() {
        if (launchClassName == null) {
            isSupportedBade = false;
            return;
        }
        try {
            // Throws if that launcher package is not installed; the exception is caught and badges
            // stay unsupported unless an earlier check enabled them.
            PackageInfo info = context.getPackageManager().getPackageInfo("com.huawei.android.launcher", 0);
            if (info.versionCode >= 63025) {
                isSupportedBade = true;
            }
            RLog.d(TAG, "checkIsSupportedByVersion versionCode " + info.versionCode + " isSupportedBade: " + isSupportedBade);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private class ChangeBadgeRunnable implements Runnable {
        private int count;

        ChangeBadgeRunnable(int count) {
            this.count = count;
        }

        @Override
        public void run() {
            try {
                // The bundle carries the package, launch activity and count for the change_badge
                // call. Failures are only logged, so a lost update is not retried.
                Bundle bundle = new Bundle();
                bundle.putString("package", packageName);
                bundle.putString("class", launchClassName);
                bundle.putInt("badgenumber", count);
                Uri uri = Uri.parse("content://com.huawei.android.launcher.settings/badge/");
                context.getContentResolver().call(uri, "change_badge", null, bundle);
            } catch (Exception e) {
                e.printStackTrace();
                SLog.d("Teams-Log", TAG, "华为手机更新气泡数失败：" + e.getMessage(), true);
            }
        }
    }
}
