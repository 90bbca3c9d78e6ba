/*
 * Drives the portrait change flow: bottom-sheet menus let the user view, change, delete or reset a
 * portrait, or pick camera or album after a permission check, and then hand off to router-resolved
 * activities or to PhotoUtils. The constructor builds one PhotoUtils whose result listener uploads
 * the large image first, then the thumbnail, and reports both remote URIs to the registered
 * onUploadPortraitListener before deleting the local crop files. Results arrive only if
 * setUploadPortraitListener was called beforehand; otherwise they are dropped without notice. The
 * camera and album paths cast the stored context to Activity, so the object must be built with an
 * Activity for them to work.
 */
package com.brivario.teamslib.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.router.RouterFactory;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.SingleImagePreviewByUrlActivity;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.brivario.teamslib.R;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.ThemeTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadPortraitUtil {

    private static final String TAG = "UploadPortraitUtil";

    /**
     * Supplies string resources and the dialog host; showPhotoDialog also casts it to Activity
     * when starting the camera or album flow.
     */
    private Context context;
    /**
     * Created once in the constructor and never replaced, so getPhotoUtils and the upload URI
     * accessors always see the same instance that owns the upload listener.
     */
    private PhotoUtils photoUtils;
    /**
     * May stay null; every callback checks it before use, so a missing listener only suppresses
     * notifications.
     */
    private onUploadPortraitListener uploadPortraitListener;

    public UploadPortraitUtil(Context context) {
        this.context = context;
        // Must run in the constructor because getUploadFileUri and setUploadFileUri dereference
        // photoUtils without a null check.
        setPortraitChangeListener();
    }

    /** 更换头像的回调
     * 对本地图片裁剪后，获取到图片再上传到服务器，回调
     * */
    private void setPortraitChangeListener() {
        photoUtils = new PhotoUtils(new PhotoUtils.OnPhotoResultListener() {
            @Override
            public void onPhotoResult(Uri thumbUrl, Uri largeUrl) {
                // A null large URI or one with an empty path never reaches the server and is
                // reported as ARGUMENT_ERROR; the thumbnail alone is never uploaded.
                if (largeUrl != null && !TextUtils.isEmpty(largeUrl.getPath())) {
                    File file = new File(largeUrl.getPath());
                    // The large image goes up first and the thumbnail only after it succeeds. A
                    // thumbnail problem therefore cannot undo a good large upload and is reported
                    // as success with an empty thumbnail string.
                    ThemeTask.getInstance().uploadFile(file, new SimpleResultCallback<String>() {
                        @Override
                        public void onSuccessOnUiThread(String largePortraitUri) {
                            if (thumbUrl != null && !TextUtils.isEmpty(thumbUrl.getPath())) {
                                File thumbFile = new File(thumbUrl.getPath());
                                // Only a synchronous IllegalArgumentException from uploadFile is
                                // caught here. It is handled like a failed thumbnail upload:
                                // success with an empty thumbnail, then the thumbnail file is
                                // removed.
                                try {
                                    ThemeTask.getInstance().uploadFile(thumbFile, new SimpleResultCallback<String>() {
                                        @Override
                                        public void onSuccessOnUiThread(String thumbPortraitUri) {
                                            if (uploadPortraitListener != null) {
                                                uploadPortraitListener.onUploadSuccess(thumbPortraitUri, largePortraitUri);
                                            }
                                            // The local thumbnail crop file is deleted whether the
                                            // thumbnail upload succeeded or failed, so its
                                            // callbacks must not read it afterwards.
                                            photoUtils.clearCropFile(thumbUrl);
                                        }

                                        @Override
                                        public void onFailOnUiThread(RceErrorCode errorCode) {
                                            if (uploadPortraitListener != null) {
                                                // A thumbnail failure still counts as overall
                                                // success; listeners must treat "" as no thumbnail
                                                // and fall back to the large URI.
                                                uploadPortraitListener.onUploadSuccess("", largePortraitUri);
                                            }
                                            photoUtils.clearCropFile(thumbUrl);
                                        }
                                    });
                                } catch (IllegalArgumentException e) {
                                    Log.e("ThemeTask uploadFile", "IllegalArgumentException", e);
                                    if (uploadPortraitListener != null) {
                                        uploadPortraitListener.onUploadSuccess("", largePortraitUri);
                                    }
                                    photoUtils.clearCropFile(thumbUrl);
                                }
                            } else {
                                if (uploadPortraitListener != null) {
                                    uploadPortraitListener.onUploadSuccess("", largePortraitUri);
                                }
                            }
                            // Runs as soon as the thumbnail branch has been entered, without
                            // waiting for the thumbnail callback, so the large crop file is
                            // removed on every success path.
                            photoUtils.clearCropFile(largeUrl);
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            // When the large upload fails, the thumbnail upload is never
                            // attempted; both local crop files are cleared and the listener gets
                            // the server error code.
                            super.onFailOnUiThread(errorCode);
                            if (uploadPortraitListener != null) {
                                uploadPortraitListener.onUploadFailed(errorCode);
                            }
                            photoUtils.clearCropFile(largeUrl);
                            photoUtils.clearCropFile(thumbUrl);
                        }
                    });
                } else {
                    if (uploadPortraitListener != null) {
                        uploadPortraitListener.onUploadFailed(RceErrorCode.ARGUMENT_ERROR);
                    }
                }
            }

            // A cancelled pick or crop notifies no one, so callers see neither onUploadSuccess nor
            // onUploadFailed for that attempt.
            @Override
            public void onPhotoCancel() {
            }

            @Override
            public void onPhotoClipNative(Activity activity, Uri photoUri) {
                // Returns early so that no crop screen is started from an activity that is already
                // finishing.
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    // The crop activity class comes from the router; if the lookup or the start
                    // throws, the exception is only logged at debug level and the crop screen
                    // silently does not open.
                    Class<?> cropImageActivityClass =
                        RouterFactory.getInstance().getRouteToActivity(RouterFactory.RouterActivityType.UserAvatarClipActivity);
                    Intent intent = new Intent();
                    intent.setClass(activity,cropImageActivityClass);
                    intent.putExtra("className",getClass().getSimpleName());
                    intent.setData(photoUri);
                    // Uses request code 10010, the same code goToCaptureAction uses, so the host's
                    // onActivityResult cannot tell crop and camera results apart by the code
                    // alone.
                    activity.startActivityForResult(intent,10010);
                } catch (Exception exception) {
                    SLog.d("Teams-Log","UploadPortraitUtil",exception.getMessage());
                }
            }
        });
    }

    /***
     *  弹出修改资料编辑的弹窗
     *  一：查看原图
     *  二：修改群头像
     *  三：删除群头像
     */
    public void showPhotoEditDialog(Activity activity, String url, String groupName, String gid, final OnDeletePortraitListener listener) {
        // The three entries are positional: 0 previews, 1 changes, 2 deletes. Reordering or
        // inserting items here changes which branch of onItemClick each button reaches.
        List<BottomMenuDialogNew.ButtonInfo> buttonInfo = new ArrayList<>();
        buttonInfo.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_photo_big_picture_browse)));
        buttonInfo.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_modify_photo_picture)));
        buttonInfo.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_delete_group_photo)));
        BottomMenuDialogNew dialog = new BottomMenuDialogNew(context, buttonInfo, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo info, int position) {
                if (position == 0) {
                    // The preview opens only for a live activity and a non-empty URL; otherwise
                    // tapping the item does nothing.
                    if (activity != null && !activity.isFinishing()&&!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(activity, SingleImagePreviewByUrlActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(CommonConstant.ConversationConst.URL, url);
                        activity.startActivity(intent);
                    }
                } else if (position == 1) {
                    if (activity != null && !activity.isFinishing()) {
                        //  修改群头像
                        try {
                            // Changing a group portrait is delegated entirely to the routed screen
                            // with the group name and id; the PhotoUtils upload listener in this
                            // class is not involved.
                            Class<?> cropImageActivityClass =
                                    RouterFactory.getInstance().getRouteToActivity(RouterFactory.RouterActivityType.ChangeGroupPhotoActivity);
                            Intent intent = new Intent(activity, cropImageActivityClass);
                            intent.putExtra(CommonConstant.ConversationConst.GROUP_NAME, groupName);
                            intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, gid);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch (Exception exception) {
                            SLog.d("Teams-Log","UploadPortraitUtil",exception.getMessage());
                        }
                    }
                } else if (position == 2) {
                    // Only forwards the request; the actual deletion is up to the listener, and a
                    // null listener makes the button a no-op.
                    if (listener != null) {
                        //  删除群头像操作
                        listener.onDeletePortrait();
                    }
                }
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.show();
    }

    /***
     *  弹出修改资料编辑的弹窗
     *  一：编辑个人头像
     *  二：恢复默认头像
     *  三：修改头像挂件
     */
    public void showPersonalPhotoEditDialog(Activity activity, boolean isWearedPendant, StaffInfo userInfo, final OnRegainPortraitListener listener) {
        // The list has two entries, or three when isWearedPendant is true, and onItemClick maps
        // the positions in that order.
        List<BottomMenuDialogNew.ButtonInfo> buttonInfo = new ArrayList<>();
        buttonInfo.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_edit_personal_photo)));
        buttonInfo.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_photo_restore_default)));
        if (isWearedPendant) {
            buttonInfo.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_photo_update_portrait_pendant)));
        }
        BottomMenuDialogNew dialog = new BottomMenuDialogNew(context, buttonInfo, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo info, int position) {
                // The edit screen is started for result with request code 10012 and receives the
                // StaffInfo as an extra; router failures are only logged.
                if (position == 0) {
                    //  编辑个人头像
                    try {
                        Class<?> personalPortraitActivityClass =
                                RouterFactory.getInstance().getRouteToActivity(RouterFactory.RouterActivityType.UserPersonalPortraitActivity);

                        Intent intent = new Intent(activity, personalPortraitActivityClass);
                        intent.putExtra(CommonConstant.ContactConst.USER_INFO, userInfo);
                        activity.startActivityForResult(intent, 10012);
                    } catch (Exception exception) {
                        SLog.d("Teams-Log","UploadPortraitUtil",exception.getMessage());
                    }
                } else if (position == 1) {
                    //   重置头像
                    if (listener != null) {
                        // Always passes true, so this menu can only ask to restore the default
                        // portrait.
                        listener.onRegainPortrait(true);
                    }
                } else {
                    // Covers every position other than 0 and 1; in practice that is position 2,
                    // which exists only when the pendant item was added.
                    if (listener != null) {
                        //  修改头像挂件
                        listener.onUpdatePortraitPendant();
                    }
                }
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.show();
    }


    /***
     *  修改头像弹窗
     *  一：拍照
     *  二：从相册选取
     */
    public void showPhotoDialog(Activity activity) {
        // Two positional entries: 0 opens the camera and 1 opens the album.
        List<BottomMenuDialogNew.ButtonInfo> buttonInfo = new ArrayList<>();
        buttonInfo.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_select_from_camera)));
        buttonInfo.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_select_from_album)));
        BottomMenuDialogNew dialog = new BottomMenuDialogNew(context, buttonInfo, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo info, int position) {
                if (position == 0) {
                    // If CAMERA is already granted the capture screen opens at once. Otherwise the
                    // request is issued and showCameraTips runs right after it, not inside a
                    // callback, so the tip appears while the request is pending.
                    String[] permissions = new String[]{Manifest.permission.CAMERA};
                    if (PermissionCheckUtil.checkPermissions(activity, permissions)) {
                        // Casts the stored context rather than using the activity parameter, so
                        // the class must have been created with an Activity.
                        goToCaptureAction((Activity) context);
                    } else {
                        PermissionUtils.permission(permissions).callback(new PermissionUtils.SimpleCallback() {

                            @Override
                            public void onGranted() {
                                goToCaptureAction((Activity) context);
                            }

                            @Override
                            public void onDenied() {
                                // A denial shows the camera permission dialog instead of opening
                                // the camera; nothing is retried automatically.
                                PermissionDialogUtil.showCameraDialog(activity, null);
                            }
                        }).request();
                        PermissionDialogUtil.showCameraTips(activity);
                    }
                } else if (position == 1) {
                    // On API 33 and above only READ_MEDIA_IMAGES is requested. Below that, the
                    // read and write external storage pair is required, and both must be granted
                    // to pass the check.
                    String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES} :
                            new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };

                    if (PermissionCheckUtil.checkPermissions(activity, permissions)) {
                        // Hands picking over to photoUtils, the instance whose result listener was
                        // set in the constructor.
                        photoUtils.selectPicture((Activity) context);
                    } else {
                        PermissionUtils.permission(permissions).callback(new PermissionUtils.SimpleCallback() {

                            @Override
                            public void onGranted() {
                                photoUtils.selectPicture((Activity) context);
                            }

                            @Override
                            public void onDenied() {
                                PermissionDialogUtil.showStorageDialog(activity, null);
                            }
                        }).request();
                        // Shown right after the request is issued, mirroring the camera branch.
                        PermissionDialogUtil.showStorageTips(activity);
                    }
                }
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.show();
    }

    /**
     * Resolves the camera screen through the router and starts it for result with code 10010. Any
     * exception is only logged, leaving the user on the current screen.
     */
    private void goToCaptureAction(Activity activity) {
        try {
            Class<?> userAvatarCameraActivityClass =
                    RouterFactory.getInstance().getRouteToActivity(RouterFactory.RouterActivityType.UserAvatarCameraActivity);
            Intent intent = new Intent();
            intent.setClass(activity, userAvatarCameraActivityClass);
            activity.startActivityForResult(intent, 10010);
        } catch (Exception exception) {
            SLog.d("Teams-Log","UploadPortraitUtil",exception.getMessage());
        }
    }


    /** 获取工具类对象 */
    public PhotoUtils getPhotoUtils() {
        // Never null after construction, because the constructor assigns it before returning.
        return photoUtils;
    }

    /** 获取头像上传的地址Uri */
    public Uri getUploadFileUri() {
        // Delegates to the shared PhotoUtils instance, so the value reflects whatever was last
        // stored there, including through setUploadFileUri.
        return getPhotoUtils().getUploadFileUri();
    }

    /** 设置头像上传的地址Uri */
    public void setUploadFileUri(Uri uri) {
        getPhotoUtils().setUploadFileUri(uri);
    }


    /***
     *  回调接口
     */

    public interface OnDeletePortraitListener {
        // 删除群头像
        void onDeletePortrait();
    }

    /**
     * Both callbacks come from showPersonalPhotoEditDialog; onUpdatePortraitPendant fires only
     * when that menu was built with the pendant item.
     */
    public interface OnRegainPortraitListener {
        // 恢复个人默认头像
        void onRegainPortrait(boolean isDefault);

        // 修改头像挂件
        void onUpdatePortraitPendant();
    }

    /**
     * Replaces any earlier listener, since only one is held; passing null turns off all upload
     * notifications.
     */
    public void setUploadPortraitListener(onUploadPortraitListener listener) {
        this.uploadPortraitListener = listener;
    }

    /**
     * onUploadSuccess may carry an empty thumbnail URI, but the large URI is always the server
     * result. onUploadFailed fires only when the large path is missing or the large upload fails.
     */
    public interface onUploadPortraitListener {
        void onUploadSuccess(String thumbPortraitUri, String largePortraitUri);

        void onUploadFailed(RceErrorCode errorCode);
    }

}
