/*
 * Drives portrait changes from bottom-menu dialogs: viewing, changing or deleting a group photo;
 * editing, restoring or updating the pendant on a personal photo; or picking a new one from camera
 * or album after permission checks. Picked and cropped images come back through the PhotoUtils
 * listener built in the constructor. That listener uploads the large image, then the thumbnail,
 * and reports to the onUploadPortraitListener. It also clears the crop files. The shared
 * photoUtils field is set once at construction. The upload listener must be set before a photo
 * result arrives, or outcomes are dropped silently.
 */
package cn.rongcloud.rce.kit.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.ChangeGroupPhotoActivity;
import cn.rongcloud.rce.kit.ui.me.UserAvatarCameraActivity;
import cn.rongcloud.rce.kit.ui.me.UserAvatarClipActivity;
import cn.rongcloud.rce.kit.ui.me.UserPersonalPortraitActivity;
import cn.rongcloud.web.SingleImagePreviewByUrlActivity;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.brivario.teamslib.util.PhotoUtils;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.ThemeTask;
import io.rong.imkit.utils.PermissionCheckUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadPortraitUtil {
    private static final String TAG = "UploadPortraitUtil";

    /**
     * Supplies strings and dialogs. showPhotoDialog casts it to Activity, so that method needs an
     * Activity here.
     */
    private Context context;
    private PhotoUtils photoUtils;
    /**
     * Optional; every result path checks it for null before calling it.
     */
    private onUploadPortraitListener uploadPortraitListener;

    public UploadPortraitUtil(Context mContext) {
        this.context = mContext;

        // Builds photoUtils immediately, so getPhotoUtils and the upload URI accessors work right
        // after construction.
        setPortraitChangeListener();

    }

    private void setPortraitChangeListener() {
        photoUtils = new PhotoUtils(new PhotoUtils.OnPhotoResultListener() {
            @Override
            public void onPhotoResult(final Uri thumbUrl, final Uri largeUrl) {
                // A null large URI or one with an empty path never reaches upload and is reported
                // as ARGUMENT_ERROR.
                if (largeUrl != null && !TextUtils.isEmpty(largeUrl.getPath())) {
                    File largeFile = new File(largeUrl.getPath());
                    // The large image is uploaded first. The thumbnail upload starts only after
                    // that succeeds, so every thumbnail outcome can pass along largePortraitUri.
                    ThemeTask.getInstance().uploadFile(largeFile, new SimpleResultCallback<String>() {
                        @Override
                        public void onSuccessOnUiThread(final String largePortraitUri) {
                            // The thumbnail is optional. When it is missing, fails or throws,
                            // onUploadSuccess is still called, with "" for the thumbnail URI.
                            if (thumbUrl != null && !TextUtils.isEmpty(thumbUrl.getPath())) {
                                final File thumbFile = new File(thumbUrl.getPath());
                                try {
                                    ThemeTask.getInstance().uploadFile(thumbFile, new SimpleResultCallback<String>() {
                                        @Override
                                        public void onSuccessOnUiThread(String thumbPortraitUri) {
                                            if (uploadPortraitListener != null) {
                                                uploadPortraitListener.onUploadSuccess(thumbPortraitUri, largePortraitUri);
                                            }

                                            // The thumbnail crop file is cleared on both the
                                            // success and failure callbacks of the thumbnail
                                            // upload.
                                            photoUtils.clearCropFile(thumbUrl);
                                        }

                                        @Override
                                        public void onFailOnUiThread(RceErrorCode error) {
                                            if (uploadPortraitListener != null) {
                                                uploadPortraitListener.onUploadSuccess("", largePortraitUri);
                                            }

                                            photoUtils.clearCropFile(thumbUrl);
                                        }
                                    });
                                } catch (IllegalArgumentException e) {
                                    Log.e("ThemeTask uploadFile",  "IllegalArgumentException", e);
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

                            // Runs on every branch of the large-upload success, after the
                            // thumbnail upload has been started or skipped.
                            photoUtils.clearCropFile(largeUrl);
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode error) {
                            // A failed large upload skips the thumbnail entirely, reports the
                            // error and clears both crop files.
                            super.onFailOnUiThread(error);
                            if (uploadPortraitListener != null) {
                                uploadPortraitListener.onUploadFailed(error);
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

            @Override
            public void onPhotoClipNative(Activity activity, Uri imageUri) {
                // No clip screen is opened for an activity that is already finishing.
                if (activity.isFinishing()) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(activity, UserAvatarClipActivity.class);
                intent.putExtra("className", getClass().getSimpleName());
                intent.setData(imageUri);
                // Request code 10010 is also used by goToCaptureAction, so the caller's
                // onActivityResult receives both the camera and the clip results under it.
                activity.startActivityForResult(intent, 10010);
            }

            @Override
            public void onPhotoCancel() {
            }
        });
    }

    /**
     * Button indexes follow insertion order: 0 previews the picture, 1 opens the group-photo
     * change screen, and 2 hands deletion to the callback.
     */
    public void showPhotoEditDialog(Activity activity, final String url, final String groupName, final String targetId,
                                    final OnDeletePortraitListener onDeletePortraitListener) {
        List<BottomMenuDialogNew.ButtonInfo> infos = new ArrayList<>();
        infos.add(new BottomMenuDialogNew.ButtonInfo(
                0, context.getString(R.string.rce_photo_big_picture_browse)));
        infos.add(new BottomMenuDialogNew.ButtonInfo(
                0, context.getString(R.string.rce_modify_photo_picture)));
        infos.add(new BottomMenuDialogNew.ButtonInfo(
                0, context.getString(R.string.rce_delete_group_photo)));

        new BottomMenuDialogNew(context, infos, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo info, int which) {
                if (which == 0) {
                    // Returns without action if the activity is null or finishing. A preview also
                    // needs a non-empty url.
                    if (activity == null || activity.isFinishing())
                        return;
                    if (!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(activity, SingleImagePreviewByUrlActivity.class);
                        // NEW_TASK is added to the preview intent and, below, to the change-photo
                        // intent.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(CommonConstant.ConversationConst.URL, url);
                        activity.startActivity(intent);
                    }
                } else if (which == 1) {
                    if (activity == null || activity.isFinishing())
                        return;
                    Intent intent = new Intent(activity, ChangeGroupPhotoActivity.class);
                    intent.putExtra(CommonConstant.ConversationConst.GROUP_NAME, groupName);
                    intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else if (which == 2) {
                    // Nothing is deleted here; the callback, if given, does the work.
                    if (null != onDeletePortraitListener) {
                        onDeletePortraitListener.onDeletePortrait();
                    }
                }
            }

            @Override
            public void dismiss() {

            }
        }).show();
    }

    public interface OnDeletePortraitListener {
        void onDeletePortrait();
    }

    /**
     * The third button is added only when isUpdatePendant is true, so index 2 can be chosen only
     * in that case.
     */
    public void showPersonalPhotoEditDialog(Activity activity, boolean isUpdatePendant,
                                            StaffInfo staffInfo, OnRegainPortraitListener listener) {
        List<BottomMenuDialogNew.ButtonInfo> infos = new ArrayList<>();
        infos.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_edit_personal_photo)));
        infos.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_photo_restore_default)));
        if (isUpdatePendant) {
            infos.add(new BottomMenuDialogNew.ButtonInfo(0,
                    context.getString(R.string.rce_photo_update_portrait_pendant)));
        }

        BottomMenuDialogNew dialog = new BottomMenuDialogNew(context, infos, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo info, int which) {
                if (which == 0) {
                    Intent intent = new Intent(activity, UserPersonalPortraitActivity.class);
                    intent.putExtra(CommonConstant.ContactConst.USER_INFO, staffInfo);
                    // The result comes back to the given activity under request code 10012.
                    activity.startActivityForResult(intent, 10012);
                } else if (which == 1) {
                    if (null != listener) {
                        // This dialog always passes true for reuse.
                        listener.onRegainPortrait(true);
                    }
                } else {
                    // Any index other than 0 and 1 lands here; only the pendant button produces
                    // one.
                    if (null != listener) {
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

    public interface OnRegainPortraitListener {

        void onRegainPortrait(boolean reuse);

        void onUpdatePortraitPendant();
    }

    /**
     * Permissions are checked against the activity argument, but capture and album selection start
     * from context cast to Activity, so context must be an Activity.
     */
    public void showPhotoDialog(final Activity activity) {
        List<BottomMenuDialogNew.ButtonInfo> infos = new ArrayList<>();
        infos.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_select_from_camera)));
        infos.add(new BottomMenuDialogNew.ButtonInfo(0, context.getString(R.string.rce_select_from_album)));

        final BottomMenuDialogNew dialog = new BottomMenuDialogNew(context, infos, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo info, int which) {
                if (which == 0) {
                    String[] cameraPermission = {"android.permission.CAMERA"};
                    if (PermissionCheckUtil.checkPermissions(activity, cameraPermission)) {
                        // With camera permission already held, capture opens at once; otherwise it
                        // opens only from onGranted.
                        goToCaptureAction((Activity) context);
                    } else {
                        PermissionUtils.permission(cameraPermission).callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                goToCaptureAction((Activity) context);
                            }

                            @Override
                            public void onDenied() {
                                PermissionDialogUtil.showCameraDialog(activity, null);
                            }
                        }).request();
                        // The tips are shown right after the request is issued, without waiting
                        // for the user's answer.
                        PermissionDialogUtil.showCameraTips(activity);
                    }
                } else if (which == 1) {
                    String[] storagePermission;
                    // On API 33 (TIRAMISU) and later, only READ_MEDIA_IMAGES is asked for; older
                    // versions ask for both external-storage read and write.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        storagePermission = new String[]{"android.permission.READ_MEDIA_IMAGES"};
                    } else {
                        storagePermission = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"};
                    }
                    if (PermissionCheckUtil.checkPermissions(activity, storagePermission)) {
                        // The album picker follows the same pattern as the camera: it runs at once
                        // when permission is held, otherwise from onGranted, while a denial shows
                        // the storage dialog.
                        photoUtils.selectPicture((Activity) context);
                    } else {
                        PermissionUtils.permission(storagePermission).callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                photoUtils.selectPicture((Activity) context);
                            }

                            @Override
                            public void onDenied() {
                                PermissionDialogUtil.showStorageDialog(activity, null);
                            }
                        }).request();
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
     * Opens the in-app camera screen; its result shares request code 10010 with the clip screen.
     */
    private void goToCaptureAction(Activity mActivity) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UserAvatarCameraActivity.class);
        mActivity.startActivityForResult(intent, 10010);
    }

    public PhotoUtils getPhotoUtils() {
        return photoUtils;
    }

    /**
     * Delegates to photoUtils, so the value is whatever PhotoUtils currently holds.
     */
    public Uri getUploadFileUri() {
        return getPhotoUtils().getUploadFileUri();
    }

    public void setUploadFileUri(Uri uri) {
        getPhotoUtils().setUploadFileUri(uri);
    }

    /**
     * Replaces any earlier listener; null turns off all upload notifications.
     */
    public void setUploadPortraitListener(onUploadPortraitListener uploadPortraitListener) {
        this.uploadPortraitListener = uploadPortraitListener;
    }

    public interface onUploadPortraitListener {

        /**
         * @param thumbPortraitUri after the thumb portrait has been uploaded, get portrait Uri Path.
         * @param largePortraitUri after the original images have been uploaded,get the portrait Uri Path.
         */
        void onUploadSuccess(String thumbPortraitUri, String largePortraitUri);

        /**
         * Called only when the large image path is invalid (ARGUMENT_ERROR) or the large upload
         * fails; thumbnail failures never reach it.
         */
        void onUploadFailed(RceErrorCode code);

    }

}
