/*
 * Checks and requests permissions in two groups, basic (fine location and phone state) and then
 * storage (external read and write), and reports the result to a PermissionCallback. The basic
 * group is handled first, and storage is requested only after a basic grant, so a basic denial
 * ends the chain. Storage counts as granted on API 30 (R) and newer. Each path ends with
 * onAllPermissionsGranted, or with onPermissionsDenied carrying the refused group and its tag.
 */
package io.rong.imkit.utils;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.image.down.PermissionCheckUtil;

import com.xuexiang.xaop.util.PermissionUtils;

public class YunShuPermissionCheckHelper {
    private static final String TAG = "YunShuPermissionCheckHelper";
    /**
     * Tags passed to onPermissionsDenied so the caller can tell which group was refused.
     */
    public static final String BASIC_PERMISSION_TAG = "basicPermissionTag";
    public static final String STORAGE_PERMISSION_TAG = "storagePermissionTag";

    /**
     * 检查云枢VPN所需权限
     * @param activity activity
     * @param permissionCallback 回调
     */
    public static void checkYunShuPermissions(Activity activity, PermissionCallback permissionCallback) {
        final String[] basicPermissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };
        final String[] storagePermissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if(!PermissionCheckUtil.checkPermissions(activity, basicPermissions)) {
            // 需要请求基础权限
            SLog.d("Teams-Vpn", TAG, "云枢VPN 需要请求基础权限basicPermissions", true);
            requestBasicPermissions(activity, permissionCallback);
            return;
        }

        // 基础权限已授予
        SLog.d("Teams-Vpn", TAG, "云枢VPN 基础权限已授予basicPermissions", true);
        // Reached only once the basic group is granted; a missing storage group goes through
        // requestStoragePermissions, which still reports success at once on API 30 and newer.
        if(!PermissionCheckUtil.checkPermissions(activity, storagePermissions)) {
            SLog.d("Teams-Vpn", TAG, "云枢VPN 需要请求存储权限storagePermissions", true);
            requestStoragePermissions(activity, permissionCallback);
        } else {
            // 所有权限均已授予
            SLog.d("Teams-Vpn", TAG, "云枢VPN 所有权限已授予basicPermissions+storagePermissions", true);
            permissionCallback.onAllPermissionsGranted();
        }
    }

    private static void requestBasicPermissions(Activity activity, PermissionCallback permissionCallback) {
        // Must list the same permissions as basicPermissions in checkYunShuPermissions, or the
        // pre-check and the request would cover different sets.
        final String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };

        PermissionUtils.permission(permissions)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        SLog.d("Teams-Vpn", TAG, "云枢VPN 基础权限已授予requestBasicPermissions", true);
                        // Storage is requested only after the basic grant, which keeps the two
                        // requests in sequence.
                        requestStoragePermissions(activity, permissionCallback);
                    }

                    @Override
                    public void onDenied() {
                        SLog.d("Teams-Vpn", TAG, "云枢VPN 基础权限被拒绝requestBasicPermissions", true);
                        permissionCallback.onPermissionsDenied(permissions, BASIC_PERMISSION_TAG);
                    }
                })
                .request();
    }

    private static void requestStoragePermissions(Activity activity, PermissionCallback permissionCallback) {
        final String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // 检查当前API版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30 and newer skip the storage request and report success, whatever the state of
            // the storage permissions.
            SLog.d("Teams-Vpn", TAG, "云枢VPN 存储权限大于10无需申请requestStoragePermissions", true);
            permissionCallback.onAllPermissionsGranted();
        } else {
            // Checked again here because the path through the basic grant arrives without a
            // storage check; an already granted group reports success without a request.
            if(!PermissionCheckUtil.checkPermissions(activity, permissions)) {
                PermissionUtils.permission(permissions)
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                permissionCallback.onAllPermissionsGranted();
                            }

                            @Override
                            public void onDenied() {
                                // Reports the storage array with its tag; the basic group is
                                // always granted by the time this runs.
                                permissionCallback.onPermissionsDenied(permissions, STORAGE_PERMISSION_TAG);
                            }
                        })
                        .request();
            } else {
                permissionCallback.onAllPermissionsGranted();
            }
        }
    }

    /**
     * Receives the result; in this class permissionType is always BASIC_PERMISSION_TAG or
     * STORAGE_PERMISSION_TAG.
     */
    public interface PermissionCallback {
        void onAllPermissionsGranted();
        void onPermissionsDenied(String[] permissions, String permissionType);
    }
}
