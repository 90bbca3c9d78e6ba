/*
 * Checks the server for a newer app version and shows the upgrade dialogs, through one eagerly
 * created shared instance. checkUpgrade asks UpdateApp for the latest version, records the check
 * time, compares the server versionCode with the installed one, and passes a newer version to the
 * caller's callback according to its forceUpgrade value. The caller then shows one of the two
 * dialogs. Each dialog starts the download through UpdateService and installs a progress listener
 * through a static setter, so only the most recently shown dialog receives progress. The optional
 * dialog is throttled by a cached next-reminder time that getTipUpdateNextTime puts at the next
 * 08:00.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.Activity;
import android.os.Handler;

import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.rce.kit.ui.widget.dialog.UpdateDialog;
import cn.rongcloud.rce.kit.update.UpdateApp;
import cn.rongcloud.rce.kit.update.UpdateProgressListener;
import cn.rongcloud.rce.kit.update.UpdateService;

import com.xuexiang.xutil.XUtil;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.AppVersionInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.Callback;

import java.util.Calendar;

/**
 * 应用升级检测辅助类
 */
public class UpdateUtils {
    private static final String TAG = UpdateUtils.class.getSimpleName();
    private static UpdateUtils updateUtils = new UpdateUtils();


    public static UpdateUtils getInstance() {
        return updateUtils;
    }

    public void checkUpgrade(final Activity activity, final UpdateVersionCallBack callBack) {
        CacheTask.getInstance().getCheckUpdateTime(activity);
        // Taken before the request, so the cached check time is when the check started, not when
        // the reply arrived.
        final long curTime = System.currentTimeMillis();
        UpdateApp.checkUpdate(new Callback<AppVersionInfo>() {
            @Override
            public void onSuccess(AppVersionInfo versionResponse) {
                if (versionResponse == null) {
                    SLog.e("Teams-Log", TAG, "checkUpdate 成功但版本信息为空");
                    CacheTask.getInstance().cacheCheckUpdateTime(activity, curTime);
                    return;
                }
                SLog.d("Teams-Log", TAG, "服务下发下来的最新versionCode---版本信息: " + versionResponse.toString());

                // The check time is cached on every successful reply and on the NO_NEW_VERSION
                // failure, but not on other failures.
                CacheTask.getInstance().cacheCheckUpdateTime(activity, curTime);
                int latestVersionInfo = versionResponse.getVersionCode();
                int curVersion = Utils.getVersionCode(activity);
                CommonCacheUtil.getInstance().cacheLatestAppVersionCompareResult(latestVersionInfo, curVersion);

                SLog.d("Teams-Log", TAG, "服务下发下来的最新versionCode: " + latestVersionInfo);
                SLog.d("Teams-Log", TAG, "目前安装的App的versionCode: " + curVersion);
                // Equal codes count as up to date: with latest 120 and installed 120 no callback
                // runs and only the red-dot flag is cached as true.
                if (curVersion >= latestVersionInfo) {
                    // 当前版本不用更新
                    CacheTask.getInstance().cacheMeRedDotVisible(true);
                    return;
                }
                // A null callBack, or any forceUpgrade value other than 0, 1 or 2, means no
                // callback method is called.
                if (versionResponse.getForceUpgrade() == 0 && callBack != null) {
                    // 0: 非强制升级
                    callBack.update(versionResponse);
                } else if (versionResponse.getForceUpgrade() == 1 && callBack != null) {
                    // 1: 强制升级
                    callBack.forceUpdate(versionResponse);
                } else if (versionResponse.getForceUpgrade() == 2 && callBack != null) {
                    // 2: 弱升级
                    callBack.weakUpdate(versionResponse);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // Any other error code leaves the last check time unchanged.
                if (errorCode == RceErrorCode.NO_NEW_VERSION) {
                    CacheTask.getInstance().cacheCheckUpdateTime(activity, curTime);
                }
            }
        });
    }


    /**
     * 强制升级弹窗
     *
     * @param activity        当前Activity
     * @param appVersionInfo 版本更新数据
     */
    public void showForceUpgradeDialog(final Activity activity, final AppVersionInfo appVersionInfo) {
        // Returns without showing anything when there is no activity or it is already finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String descWithVersion = String.format(activity.getString(R.string.rce_version_upgrade_force_download_info), appVersionInfo.getVersionName());
        // 解决升级包地址
        final String url = UpdateApp.resolveDownloadUrl(appVersionInfo);
        final UpdateDialog updateDialog = UpdateDialog
                .newInstance(activity, descWithVersion, appVersionInfo.getReleaseNote())
                .setPromptButtonClickedListener(new UpdateDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        // 下载任务
                        UpdateService.Builder.create(url).build(activity);
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        // 退出应用
                        XUtil.exitApp();
                    }
                });
        // The dialog cannot be dismissed by back or an outside tap, so the user must either
        // download or take the negative button, which exits the app.
        updateDialog.setNegativeButton(activity.getString(R.string.rce_updating_cancel));
        updateDialog.setCancelable(false);
        updateDialog.show();

        // Installed after show; the static setter replaces any listener a previously shown dialog
        // installed.
        UpdateService.setUpdateProgressListener(new UpdateProgressListener() {
            @Override
            public void update(int progress) {
                updateDialog.updateProgress(progress);
            }

            @Override
            public void start() {

            }

            @Override
            public void success() {
                updateDialog.updateProgress(100);
                ToastUtil.showToast(R.string.rce_version_upgrade_success);

                // Only a flush_cache value of exactly 1 marks the cache to be cleared after the
                // upgrade.
                if (appVersionInfo.getFlush_cache() == 1) {
                    // 升级完成后，标记需要清除缓存
                    UpdateApp.markPendingClearAfterUpgrade(activity);
                }

                // The no-argument Handler uses the looper of the thread that calls success. The
                // 500 ms delay leaves the 100% progress visible before the dialog closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateDialog.cancel();
                    }
                }, 500);
            }

            @Override
            public void error() {
                // On a failed download the dialog closes at once, with no retry.
                updateDialog.cancel();
                ToastUtil.showToast(R.string.rce_version_upgrade_fail);
            }
        });
    }

    /**
     * 更新的弹窗
     * 不能强制升级，点击升级或取消后都记录下一次的提醒时间（8:00），
     * 非手动检查时在该时间之前不会再提醒升级
     *
     * @param activity       当前Activity
     * @param appVersionInfo 版本更新数据
     * @param isByManual     是否手动检查
     */
    public boolean showUpgradeDialog(final Activity activity, final AppVersionInfo appVersionInfo, boolean isByManual) {
        // Returns true only when a dialog was actually shown; false means an invalid activity or a
        // reminder still being held back.
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        // Manual checks skip the throttle; automatic ones stay quiet until the cached time. For
        // example, if that time is 08:00 tomorrow, a check at 23:00 today returns false.
        if (!isByManual) {
            long tipUpdateNextTime = CacheTask.getInstance().getTipUpdateNextTime();
            if (System.currentTimeMillis() < tipUpdateNextTime) {
                SLog.d("Teams-Log", "getTipUpdateNextTime", "没有到下一次提醒升级弹窗的时间");
                return false;
            }
        }
        // 解决升级包地址
        String descWithVersion = String.format(activity.getString(R.string.rce_version_upgrade_download_info), appVersionInfo.getVersionName());
        final String url = UpdateApp.resolveDownloadUrl(appVersionInfo);
        final UpdateDialog updateDialog = UpdateDialog
                .newInstance(activity, descWithVersion, appVersionInfo.getReleaseNote())
                .setPromptButtonClickedListener(new UpdateDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        // 下次提醒的时间(8:00)
                        long curTime = System.currentTimeMillis();
                        // Both buttons push the next reminder to the next 08:00; the positive
                        // button also starts the download.
                        long tipUpdateNextTime = getTipUpdateNextTime(curTime);
                        CacheTask.getInstance().cacheTipUpdateNextTime(tipUpdateNextTime);
                        // 下载任务
                        UpdateService.Builder.create(url).build(activity);
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        // 下次提醒的时间(8:00)
                        long curTime = System.currentTimeMillis();
                        long tipUpdateNextTime = getTipUpdateNextTime(curTime);
                        CacheTask.getInstance().cacheTipUpdateNextTime(tipUpdateNextTime);
                    }
                });
        updateDialog.setNegativeButton(activity.getString(R.string.rce_version_upgrade_cancel));
        updateDialog.setCancelable(false);
        updateDialog.show();

        // Unlike the forced dialog's listener, success here only shows 100%, shows a toast and
        // closes the dialog after 500 ms; it does not look at flush_cache.
        UpdateService.setUpdateProgressListener(new UpdateProgressListener() {
            @Override
            public void update(int progress) {
                updateDialog.updateProgress(progress);
            }

            @Override
            public void start() {

            }

            @Override
            public void success() {
                updateDialog.updateProgress(100);
                ToastUtil.showToast(R.string.rce_version_upgrade_success);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateDialog.cancel();
                    }
                }, 500);
            }

            @Override
            public void error() {
                updateDialog.cancel();
                ToastUtil.showToast(R.string.rce_version_upgrade_fail);
            }
        });
        return true;
    }

    /**
     * 如果当前时间在 0点到 8点之间，下次提醒时间设置为今天的 8点
     * 否则，下次提醒时间设置为明天的 8点
     */
    private long getTipUpdateNextTime(long curTime) {
        // Example: at 03:15 the result is 08:00:00 the same day; at 14:30 it is 08:00:00 the next
        // day.
        boolean isCurTimeInFuture = TimeUtil.isCurrentInTimeScope(curTime, 0, 0, 8, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(curTime);
        if (isCurTimeInFuture) {
            // 当前时间在 0点到 8点之间，下次提醒时间设置为今天的 8 点
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else {
            // 否则下次提醒时间设置为明天的 8点
            calendar.add(Calendar.DATE, 1);    // 得到明天的时间
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }
        // Milliseconds are not reset, so the result keeps curTime's millisecond field.
        long tipUpdateNextTime = calendar.getTimeInMillis();
        SLog.d("Teams-Log", TAG, "下一次提醒升级的时间" + TimeUtil.formatTime(tipUpdateNextTime));
        return tipUpdateNextTime;
    }

    /**
     * checkUpgrade calls one of the first three methods when a newer version exists, chosen by
     * forceUpgrade 0, 1 or 2.
     */
    public interface UpdateVersionCallBack {
        void forceUpdate(AppVersionInfo info);

        void update(AppVersionInfo info);

        void weakUpdate(AppVersionInfo info);

        void error(String msg);
    }
}
