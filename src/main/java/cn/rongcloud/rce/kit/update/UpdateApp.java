/*
 * Builds the installer download address, keeps two upgrade markers in a private preferences file,
 * and wraps the remote version check. resolveDownloadUrl prefers the address from a version-check
 * result and falls back to getFallbackDownloadUrl. The mark/consume pair is a one-shot flag for
 * clearing data after an upgrade. The save/peek/clear trio holds the path of an APK that is still
 * waiting to be installed. All preference access goes through the application context and the same
 * file name, so every caller shares one store.
 */
package cn.rongcloud.rce.kit.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.Brand;
import cn.rongcloud.rce.kit.BuildConfig;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.AppVersionInfo;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.ThemeTask;

public class UpdateApp {

    /**
     * Name of the private preferences file that holds both keys below.
     */
    private static final String SP_UPDATE = "rce_app_update";
    private static final String KEY_PENDING_CLEAR_AFTER_UPGRADE = "pending_clear_after_upgrade";
    private static final String KEY_PENDING_INSTALL_APK = "pending_install_apk";

    /** 服务端未返回 downloadUrl 时使用的固定下载地址。 */
    public static String getFallbackDownloadUrl() {
        // Takes the scheme from the full server address and the host separately, then appends the
        // download path with the package type and a fixed platformType=android.
        return android.net.Uri.parse(ServerAddressManager.getInstance().getServerAddress().getRceServer()).getScheme()
                + "://" + ServerAddressManager.getInstance().getServerAddress().getRceServerHost()
                + "/rce-app/clientInstallPack/downUrl?packageType="
                + Brand.installPackageType()
                + "&platformType=android";
    }

    /** 优先使用检查更新接口返回的下载地址，为空时走固定兜底 URL。 */
    public static String resolveDownloadUrl(AppVersionInfo appVersionInfo) {
        // A null info object or an empty downloadUrl both lead to the fallback address.
        if (appVersionInfo != null
                && !android.text.TextUtils.isEmpty(appVersionInfo.getDownloadUrl())) {
            return appVersionInfo.getDownloadUrl();
        }
        return getFallbackDownloadUrl();
    }

    /** 标记升级后需要清理数据。 */
    public static void markPendingClearAfterUpgrade(Context context) {
        if (context == null) {
            return;
        }
        // apply() writes to disk asynchronously, but the in-memory value is visible to a later
        // read right away.
        context.getApplicationContext()
                .getSharedPreferences(SP_UPDATE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PENDING_CLEAR_AFTER_UPGRADE, true)
                .apply();
    }

    /** 是否需要在升级后清理数据（读取后即清除标记，一次性）。 */
    public static boolean consumePendingClearAfterUpgrade(Context context) {
        if (context == null) {
            return false;
        }
        android.content.SharedPreferences sp =
                context.getApplicationContext().getSharedPreferences(SP_UPDATE, Context.MODE_PRIVATE);
        // A missing key reads as false, so the method returns true only after
        // markPendingClearAfterUpgrade has run.
        boolean pending = sp.getBoolean(KEY_PENDING_CLEAR_AFTER_UPGRADE, false);
        if (pending) {
            // commit() writes synchronously, so the reset is stored before true is returned and a
            // later call returns false.
            sp.edit().putBoolean(KEY_PENDING_CLEAR_AFTER_UPGRADE, false).commit();
        }
        return pending;
    }

    /** 保存待安装的 APK 路径。 */
    public static void savePendingInstallApk(Context context, String apkPath) {
        // Null or empty paths are ignored, so any stored path is always non-empty.
        if (context == null || apkPath == null || apkPath.isEmpty()) {
            return;
        }
        context.getApplicationContext()
                .getSharedPreferences(SP_UPDATE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_INSTALL_APK, apkPath)
                .apply();
    }

    /** 仅读取，不清除；null 表示没有待安装包。 */
    public static String peekPendingInstallApk(Context context) {
        if (context == null) {
            return null;
        }
        return context.getApplicationContext()
                .getSharedPreferences(SP_UPDATE, Context.MODE_PRIVATE)
                .getString(KEY_PENDING_INSTALL_APK, null);
    }

    /**
     * Removes the key, so a later peekPendingInstallApk returns null.
     */
    public static void clearPendingInstallApk(Context context) {
        if (context == null) {
            return;
        }
        context.getApplicationContext()
                .getSharedPreferences(SP_UPDATE, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_PENDING_INSTALL_APK)
                .apply();
    }

    /**
     * Sends the build's version code and forwards the result to the given callback. A null
     * callback is allowed; the result is then dropped.
     */
    public static void checkUpdate(Callback<AppVersionInfo> callback) {
        ThemeTask.getInstance()
                .getAppVersion(
                        BuildConfig.VersionCode,
                        new SimpleResultCallback<AppVersionInfo>() {
                            @Override
                            public void onSuccessOnUiThread(AppVersionInfo data) {
                                if (callback != null) {
                                    callback.onSuccess(data);
                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode e) {
                                // Runs the base class's failure handling before the caller is
                                // notified.
                                super.onFailOnUiThread(e);
                                if (callback != null) {
                                    callback.onFail(e);
                                }
                            }
                        });
    }
}
