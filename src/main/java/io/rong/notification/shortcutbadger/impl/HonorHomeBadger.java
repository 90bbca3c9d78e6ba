/*
 * Sets the launcher icon badge count on Honor launchers by calling the content provider method
 * "change_badge" with the package, launcher class and count. Each executeBadge call queues a
 * runnable on one single-thread executor, so updates run off the caller's thread and in the order
 * they were submitted. The first failure clears a shared flag. After that, every later queued
 * update for this instance is skipped.
 */
package io.rong.notification.shortcutbadger.impl;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import io.rong.notification.shortcutbadger.IBadger;
import io.rong.notification.shortcutbadger.RLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HonorHomeBadger implements IBadger{

    private static final String TAG = HonorHomeBadger.class.getSimpleName();

    /**
     * One worker thread per instance keeps badge updates serialized.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Shared by all runnables of this instance. It is set to false on the first exception and
     * never reset, which turns every later update into a no-op.
     */
    boolean mIsSupportedBade = true;

    @Override
    public void executeBadge(final Context context, final ComponentName componentName, final int badgeCount) {
        ChangeBadgeRunnable changeBadgeRunnable =
                new ChangeBadgeRunnable(context, componentName, badgeCount);
        executorService.submit(changeBadgeRunnable);
    }


    private class ChangeBadgeRunnable implements Runnable {

        private Context context;
        private String packageName;
        private String launchClassName;
        private int badgeCount;

        /**
         * Values are captured when the runnable is created. The package name comes from the
         * context, not from componentName.
         */
        ChangeBadgeRunnable(Context context, ComponentName componentName, int badgeCount) {
            this.context = context;
            this.packageName = context.getPackageName();
            this.launchClassName = componentName.getClassName();
            this.badgeCount = badgeCount;
        }

        @Override
        public void run() {
            if (mIsSupportedBade){
                setBadgeNum();
            }
        }

        /**
         * 使用荣耀的 ContentProvide Api 设置桌面图标角标数字
         */
        private void setBadgeNum(){
            try {
                Log.d(TAG, "setBadgeNum: 荣耀手机更新气泡数");
                Bundle localBundle = new Bundle();
                // The bundle is sent as-is to the provider call. For example, a badgeCount of 5
                // puts badgenumber 5.
                localBundle.putString("package", packageName);
                localBundle.putString("class", launchClassName);
                localBundle.putInt("badgenumber", badgeCount);
                RLog.d("rce:badgenumber", badgeCount + "");
                context.getContentResolver().call(
                        Uri.parse("content://com.hihonor.android.launcher.settings/badge/"),
                        "change_badge",
                        null,
                        localBundle);
            } catch (Exception e) {
                e.printStackTrace();
                SLog.d("Teams-Log", TAG, "荣耀手机更新气泡数失败：" + e.getMessage(), true);
                RLog.e(TAG, "不支持设置角标：" + e.getMessage());
                // Any exception, including an unreachable provider, disables badging for the rest
                // of this instance's life.
                mIsSupportedBade = false;
            }
        }
    }

    @Override
    public List<String> getSupportLaunchers() {
        // Launcher packages this badger reports as supported.
        return Arrays.asList("com.hihonor.android.launcher", "com.hihonor.magiclauncher");
    }
}
