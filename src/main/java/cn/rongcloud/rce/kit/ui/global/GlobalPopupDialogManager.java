/*
 * Shows a full-screen image popup for a pending daily task, at most once per cached alert
 * interval. handleDailyTaskInfo checks the time since the last popup against a duration from
 * CacheManager, then hands the first task with status 1 to handleShowGlobalDialogByTask. That
 * method marks the task read locally and on the server, and parses its JSON content. It downloads
 * the image with Glide on a work thread, then on the UI thread replaces any open dialog and
 * records the alert time. The one shared instance comes from getInstance, and the dialog field
 * carries across calls.
 */
package cn.rongcloud.rce.kit.ui.global;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ThreadManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.gson.Gson;

import io.rong.imkit.model.DailyTaskDetailsContentInfo;
import io.rong.imkit.model.DailyTaskDetailsInfo;
import io.rong.imkit.rcelib.AppNotificationTask;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * 全局闪屏广告弹窗管理
 */
public class GlobalPopupDialogManager {
    private static final long DURATION_ALERT = 10 * 60 * 1000;
    private GlobalSplashPopupDialog dialog;
    public static GlobalPopupDialogManager manager;

    /**
     * Holder class: the JVM initializes it on the first getInstance call, so the instance is
     * created lazily and only once.
     */
    static class INSTANCE {
        private static GlobalPopupDialogManager manager = new GlobalPopupDialogManager();
    }

    public static GlobalPopupDialogManager getInstance() {
        return INSTANCE.manager;
    }

    /**
     * Example: last alert at 1,000,000 ms, duration 600,000 ms, now 1,500,000 ms gives 500,000,
     * which is not greater than 600,000, so nothing is shown; a null or empty list also shows
     * nothing.
     */
    public void handleDailyTaskInfo(Context context, List<DailyTaskDetailsInfo> dailyTaskDetailsInfos) {
        long curTimeMillis = System.currentTimeMillis();
        long lastTimeMillis = CacheManager.getInstance().getLastSplashDialogAlertTime();
        long alertDuration = CacheManager.getInstance().getSplashDialogAlertDuration();
        if (dailyTaskDetailsInfos != null && dailyTaskDetailsInfos.size() > 0 && curTimeMillis - lastTimeMillis > alertDuration) {
            for (DailyTaskDetailsInfo taskDetailsInfo : dailyTaskDetailsInfos) {
                // Only the first task with status 1 is handled; the break leaves any later ones
                // for another call.
                if (taskDetailsInfo.getStatus() == 1) {
                    Log.d("1213", "每日任务handleDailyTaskInfo: ");
                    handleShowGlobalDialogByTask(context, taskDetailsInfo);
                    break;
                }
            }
        }
    }

    private void handleShowGlobalDialogByTask(Context context, DailyTaskDetailsInfo taskDetailsInfo) {
        long taskDetailsId = taskDetailsInfo.getId();
        // The task is marked read before the image is fetched, so its status changes even if the
        // download fails and no dialog appears.
        AppNotificationTask.getInstance().updateDailyTaskDetailsInfoToDB(taskDetailsId, 2);
        //2 已读
        AppNotificationTask.getInstance().updateDailyTaskDetailsReadedToServer(taskDetailsId, null);
        String contentString = taskDetailsInfo.getContent();
        Gson gson = new Gson();
        // The parsed content object is handed to the dialog, which loads its image from the same
        // mobile file address.
        DailyTaskDetailsContentInfo contentInfo = gson.fromJson(contentString, DailyTaskDetailsContentInfo.class);
        String url = contentInfo.getMobileFileAddress();
        System.out.println("============111111======" + url);
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                // submit() downloads the file without a view, and get() blocks until it finishes,
                // so this has to run off the UI thread.
                FutureTarget<File> target = Glide.with(context)
                                                 .asFile()
                                                 .load(url)
                                                 .submit();
                try {
                    File source = target.get();
                    if (source != null && source.exists()) {
                        ThreadManager.getInstance().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cancelling the earlier dialog keeps this manager to one popup at
                                // a time, since the dialog field is shared between calls.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.cancel();
                                }
                                dialog = new GlobalSplashPopupDialog(context);
                                dialog.setTaskDetailsId(taskDetailsId);
                                dialog.setContentInfo(contentInfo);
                                // The dialog is shown only for an Activity that is neither
                                // finishing nor destroyed; for any other context it is built but
                                // not shown.
                                if (context instanceof Activity) {
                                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                                        dialog.show();
                                    }
                                }
                                // The alert time is saved even when the dialog was not shown, so
                                // the interval restarts either way.
                                CacheManager.getInstance().cacheSplashDialogAlertTime();
                            }
                        });
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Clearing in finally releases the request's target on success, on failure and
                    // when the file is missing.
                    Glide.with(context).clear(target);
                }

            }
        });
    }
}
