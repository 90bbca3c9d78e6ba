/*
 * Maps permission groups to Android permission strings, with the storage entries chosen by SDK
 * level, and checks them with PermissionCheckUtil before requesting any missing ones through
 * PermissionUtils. The main path is requestPermissions: an empty list or a fully granted set
 * reports onAllGranted at once, and otherwise the result of a request becomes onAllGranted or
 * onDenied. CAMERA_AND_STORAGE goes down a separate chain that asks for the camera first and then
 * handles storage by SDK level. requestWithDialog wraps the main path and shows a dialog for the
 * type before passing any denial on. A null callback is accepted everywhere.
 */
package cn.rongcloud.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import cn.rongcloud.web.image.down.PermissionCheckUtil;

import com.xuexiang.xaop.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 统一权限管理类
 * 提供简洁易用的权限申请接口
 */
public class UnifiedPermissionManager {
    
    private static final String TAG = "UnifiedPermissionManager";
    
    /**
     * 权限类型枚举
     */
    public enum PermissionType {
        CAMERA,                 // 相机权限
        RECORD_AUDIO,          // 录音权限
        STORAGE,               // 存储权限（读写）
        STORAGE_READ_ONLY,     // 存储只读权限
        LOCATION,              // 位置权限
        PHONE_STATE,           // 电话状态权限
        CAMERA_AND_AUDIO,      // 相机+录音（通话）
        CAMERA_AND_STORAGE     // 相机+存储（拍照相关）
    }
    
    /**
     * 权限回调接口
     */
    public interface PermissionCallback {
        /** 所有权限都已授予 */
        void onAllGranted();
        /** 部分权限被拒绝 */
        void onDenied(List<String> deniedPermissions);
    }
    
    /**
     * 根据权限类型获取所需权限列表
     */
    public static String[] getPermissionsByType(PermissionType type) {
        // A null type throws NullPointerException at this switch, because Java switches on an
        // enum's ordinal.
        switch (type) {
            case CAMERA:
                return new String[]{Manifest.permission.CAMERA};
                
            case RECORD_AUDIO:
                return new String[]{Manifest.permission.RECORD_AUDIO};
                
            case STORAGE:
                // For example, SDK 33 gets the two READ_MEDIA entries, SDK 30 to 32 get an empty
                // array that callers treat as granted, and SDK 29 or lower gets read plus write.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+: 需要分别申请媒体权限
                    return new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                    };
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    // Android 11-12: 不申请存储权限，返回空数组
                    return new String[0];
                } else {
                    // Android 10 及以下: 申请传统存储权限
                    return new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                }
                
            case STORAGE_READ_ONLY:
                // Same SDK split as STORAGE, but with a single read permission at each level and
                // still nothing on SDK 30 to 32.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+: 只申请媒体读取权限
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    // Android 11-12: 不申请存储权限，返回空数组
                    return new String[0];
                } else {
                    // Android 10 及以下: 只需要读取权限
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                }
                
            case LOCATION:
                return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                };
                
            case PHONE_STATE:
                return new String[]{Manifest.permission.READ_PHONE_STATE};
                
            case CAMERA_AND_AUDIO:
                return new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                };
                
            // Because only CAMERA is returned here, hasPermissions for this type checks the camera
            // alone; the storage step runs only inside requestCameraAndStorage.
            case CAMERA_AND_STORAGE:
                // 拍照只需要相机，存储权限单独处理
                return new String[]{Manifest.permission.CAMERA};
                
            // Each constant above has its own case; an empty array here would be treated by
            // callers as already granted.
            default:
                return new String[0];
        }
    }
    
    /**
     * 检查是否已有权限
     */
    public static boolean hasPermissions(Context context, PermissionType type) {
        String[] permissions = getPermissionsByType(type);
        // For example, STORAGE on SDK 31 returns true without querying the system at all.
        if (permissions.length == 0) {
            return true; // 无需申请的权限视为已授予
        }
        return PermissionCheckUtil.checkPermissions(context, permissions);
    }
    
    /**
     * 申请权限（核心方法）
     * @param activity 当前Activity
     * @param type 权限类型
     * @param callback 权限回调
     */
    public static void requestPermissions(Activity activity, PermissionType type, 
                                        PermissionCallback callback) {
        // 特殊处理：CAMERA_AND_STORAGE 需要分步申请
        if (type == PermissionType.CAMERA_AND_STORAGE) {
            // This check has to come before getPermissionsByType, which would return only CAMERA
            // and skip the storage step.
            requestCameraAndStorage(activity, callback);
            return;
        }
        
        // 正常权限申请流程
        String[] permissions = getPermissionsByType(type);
        
        // 如果没有需要申请的权限，直接回调成功
        if (permissions.length == 0) {
            // Reached, for example, for STORAGE on SDK 30 to 32, where no system request is made.
            if (callback != null) {
                callback.onAllGranted();
            }
            return;
        }
        
        // 检查是否已有权限
        if (!PermissionCheckUtil.checkPermissions(activity, permissions)) {
            // 没有权限，进行申请
            PermissionUtils.permission(permissions)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        if (callback != null) {
                            callback.onAllGranted();
                        }
                    }
                    
                    @Override
                    public void onDenied() {
                        // SimpleCallback gives no per-permission result, so the whole requested
                        // array is reported: LOCATION yields both the fine and coarse entries
                        // whichever of them the user allowed.
                        if (callback != null) {
                            List<String> deniedList = new ArrayList<>();
                            for (String perm : permissions) {
                                deniedList.add(perm);
                            }
                            callback.onDenied(deniedList);
                        }
                    }
                }).request();
        } else {
            // 已有权限，回调成功
            if (callback != null) {
                // On this path the callback runs before requestPermissions returns.
                callback.onAllGranted();
            }
        }
    }
    
    /**
     * 处理相机和存储权限的分步申请（用于拍照）
     * 1. 先申请相机权限
     * 2. Android 11-12: 不申请存储权限
     * 3. Android 13+: 只申请 READ_MEDIA_IMAGES
     * 4. Android 10 及以下: 申请 READ_EXTERNAL_STORAGE
     */
    public static void requestCameraAndStorage(Activity activity, PermissionCallback callback) {
        // 第一步：申请相机权限
        PermissionUtils.permission(Manifest.permission.CAMERA)
            .callback(new PermissionUtils.SimpleCallback() {
                // Storage is handled only after the camera is granted, so a camera denial ends the
                // chain with CAMERA as the only entry in the list.
                @Override
                public void onGranted() {
                    // 相机权限已授予，处理存储权限
                    requestStoragePermissionForPhoto(activity, callback);
                }
                
                @Override
                public void onDenied() {
                    if (callback != null) {
                        List<String> deniedList = new ArrayList<>();
                        deniedList.add(Manifest.permission.CAMERA);
                        callback.onDenied(deniedList);
                    }
                }
            }).request();
    }
    
    /**
     * 为拍照流程申请存储权限
     */
    private static void requestStoragePermissionForPhoto(Activity activity, PermissionCallback callback) {
        // SDK 30 and above splits again below, with 33+ asking for READ_MEDIA_IMAGES and 30 to 32
        // asking for nothing; SDK 29 and lower asks for READ_EXTERNAL_STORAGE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Android 11+ （包括 Android 12）
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Android 13+: 申请 READ_MEDIA_IMAGES 权限
                if (!PermissionCheckUtil.checkPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES})) {
                    PermissionUtils.permission(Manifest.permission.READ_MEDIA_IMAGES)
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                // Android 13 已授予权限
                                if (callback != null) {
                                    callback.onAllGranted();
                                }
                            }
                            
                            // Unlike the SDK 29 and lower branch, a denial here never reaches
                            // onDenied, so callers of the photo flow on SDK 33+ cannot tell that
                            // image read access was refused.
                            @Override
                            public void onDenied() {
                                // Android 13 未授予权限，仍按成功回调
                                if (callback != null) {
                                    callback.onAllGranted();
                                }
                            }
                        }).request();
                } else {
                    if (callback != null) {
                        callback.onAllGranted();
                    }
                }
            } else {
                // Android 11-12: 不申请存储权限，直接回调成功
                if (callback != null) {
                    callback.onAllGranted();
                }
            }
        } else {
            // Android 10 及以下：需要读取权限
            if (!PermissionCheckUtil.checkPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                // Only the read permission is requested here, while STORAGE on the same SDK levels
                // also includes WRITE_EXTERNAL_STORAGE.
                PermissionUtils.permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            if (callback != null) {
                                callback.onAllGranted();
                            }
                        }
                        
                        @Override
                        public void onDenied() {
                            if (callback != null) {
                                List<String> deniedList = new ArrayList<>();
                                // This single-entry list is what makes showPermissionDeniedDialog
                                // pick the storage dialog rather than the camera one for
                                // CAMERA_AND_STORAGE.
                                deniedList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                callback.onDenied(deniedList);
                            }
                        }
                    }).request();
            } else {
                if (callback != null) {
                    callback.onAllGranted();
                }
            }
        }
    }
    
    /**
     * 简化方法：申请相机权限
     */
    public static void requestCamera(Activity activity, PermissionCallback callback) {
        // Each of these shorthands passes a fixed type to requestPermissions and shows no dialog
        // when permission is denied.
        requestPermissions(activity, PermissionType.CAMERA, callback);
    }
    
    /**
     * 简化方法：申请录音权限
     */
    public static void requestRecordAudio(Activity activity, PermissionCallback callback) {
        requestPermissions(activity, PermissionType.RECORD_AUDIO, callback);
    }
    
    /**
     * 简化方法：申请存储权限
     */
    public static void requestStorage(Activity activity, PermissionCallback callback) {
        requestPermissions(activity, PermissionType.STORAGE, callback);
    }
    
    /**
     * 简化方法：申请存储读取权限
     */
    public static void requestStorageReadOnly(Activity activity, PermissionCallback callback) {
        requestPermissions(activity, PermissionType.STORAGE_READ_ONLY, callback);
    }
    
    /**
     * 简化方法：申请位置权限
     */
    public static void requestLocation(Activity activity, PermissionCallback callback) {
        requestPermissions(activity, PermissionType.LOCATION, callback);
    }
    
    /**
     * 简化方法：申请通话相关权限
     */
    public static void requestCameraAndAudio(Activity activity, PermissionCallback callback) {
        requestPermissions(activity, PermissionType.CAMERA_AND_AUDIO, callback);
    }
    
    /**
     * 打开应用设置页面
     */
    public static void openAppSettings(Activity activity) {
        // Opens the system app-details screen for this app, using a package-scheme URI built from
        // the activity's package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }
    
    /**
     * 申请权限（带自动提示弹窗和跳转设置）
     * @param activity 当前Activity
     * @param type 权限类型
     * @param callback 权限回调
     */
    public static void requestWithDialog(Activity activity, PermissionType type, 
                                        PermissionCallback callback) {
        // The caller's callback is wrapped so that a denial shows a dialog first, while a grant is
        // passed straight through.
        requestPermissions(activity, type, new PermissionCallback() {
            @Override
            public void onAllGranted() {
                if (callback != null) {
                    callback.onAllGranted();
                }
            }
            
            @Override
            public void onDenied(List<String> deniedPermissions) {
                // 显示权限拒绝提示弹窗
                showPermissionDeniedDialog(activity, type, deniedPermissions);
                
                // The dialog has already been triggered by this point, even when callback is null.
                if (callback != null) {
                    callback.onDenied(deniedPermissions);
                }
            }
        });
    }
    
    /**
     * 显示权限拒绝提示弹窗
     */
    private static void showPermissionDeniedDialog(Activity activity, 
                                                  PermissionType type, 
                                                  List<String> deniedPermissions) {
        // The dialog is chosen by type; for CAMERA_AND_STORAGE the denied list decides, so a list
        // holding CAMERA gets the camera dialog and one holding READ_EXTERNAL_STORAGE gets the
        // storage dialog.
        switch (type) {
            case CAMERA:
                PermissionDialogUtil.showCameraDialog(activity, null);
                break;
            case RECORD_AUDIO:
                PermissionDialogUtil.showRecordAudioDialog(activity, null);
                break;
            case STORAGE:
            case STORAGE_READ_ONLY:
                PermissionDialogUtil.showStorageDialog(activity, null);
                break;
            case LOCATION:
                PermissionDialogUtil.showLocationDialog(activity, null);
                break;
            case CAMERA_AND_AUDIO:
                // The call dialog is used whichever of the two permissions was refused, since the
                // denied list always carries both of them.
                PermissionDialogUtil.showCallDialog(activity, null);
                break;
            case CAMERA_AND_STORAGE:
                // 拍照相关权限，根据具体哪个权限被拒绝来显示不同的提示
                if (deniedPermissions.contains(Manifest.permission.CAMERA)) {
                    PermissionDialogUtil.showCameraDialog(activity, null);
                } else {
                    PermissionDialogUtil.showStorageDialog(activity, null);
                }
                break;
            default:
                // With the current constants each type has its own case, so this toast and the
                // jump to settings act only as a fallback.
                ToastUtil.showToast("请在设置里面开启相应权限，若无相应权限部分功能将无法使用");
                openAppSettings(activity);
                break;
        }
    }
}
