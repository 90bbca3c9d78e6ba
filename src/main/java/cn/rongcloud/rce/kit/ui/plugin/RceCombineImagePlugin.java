/*
 * Adds an image button to the chat input extension that offers two choices in a bottom menu: take
 * a photo with the system camera, or pick up to nine images and videos from the gallery. onClick
 * records the fragment, the extension, the conversation and which choice was made. If permissions
 * are missing it asks for them, and onRequestPermissionResult resumes the same choice using the
 * stored label. Results come back through onActivityResult. requestCamera turns the captured file
 * into a LocalMedia and sends it. requestPhoto sends each picked item as an image or video
 * message, and private chats also get a typing status.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.imkit.IMCenter;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.ImagePlugin;
import io.rong.imkit.manager.SendImageManager;
import io.rong.imkit.manager.SendMediaManager;
import io.rong.imkit.picture.PictureSelectionModel;
import io.rong.imkit.picture.PictureSelector;
import io.rong.imkit.picture.config.PictureMimeType;
import io.rong.imkit.picture.entity.LocalMedia;
import io.rong.imkit.picture.tools.MediaUtils;
import io.rong.imkit.picture.tools.PictureFileUtils;
import io.rong.imkit.picture.tools.SdkVersionUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 组合图片选择插件
 *
 */
public class RceCombineImagePlugin extends ImagePlugin {
    /**
     * Permission sets checked before each flow: the camera flow needs camera plus storage, the
     * album flow only storage, and permissionCamera alone decides which denial dialog to show.
     */
    String[] permissionCameraAndStorage = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    String[] permissionCamera = {
            Manifest.permission.CAMERA,
    };
    String[] permissionStorage = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Request code passed to startActivityForPluginResult for the camera intent and matched again
     * in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PHOTO = 2;
    private RongExtension currentExtension;
    private Fragment currentFragment;
    /**
     * Label of the last tapped menu item; onRequestPermissionResult compares it with captureText
     * and photoAlbumText to know which flow to continue once permissions are answered.
     */
    private String text;
    private String captureText;
    private String photoAlbumText;
    private int mRequestCode;
    /**
     * Output location of the last camera capture, set by startOpenCamera and read by
     * requestCamera: a content URI string on Android Q and above, otherwise an absolute file path.
     */
    private String cameraPath;
    /**
     * Conversation type and target id are captured in onClick and used later by requestPhoto and
     * requestCamera, so a result is sent to the conversation whose extension was last clicked.
     */
    private Conversation.ConversationType conversationType;//会话类型
    private String targetId;//目标id


    /**
     * On Android 13 (TIRAMISU) and above the storage permissions are replaced by the media read
     * permissions; permissionCamera stays the same.
     */
    public RceCombineImagePlugin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionStorage = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
            permissionCameraAndStorage = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
        }
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.qf_ic_ext_plugin_image);
    }

    @Override
    public void onClick(Fragment currentFragment, final RongExtension extension, int requestCode) {
        // Stops early when the fragment is not attached, because every step below reads its
        // activity.
        if (!currentFragment.isAdded())
            return;

        this.currentFragment = currentFragment;
        this.currentExtension = extension;
        captureText = this.currentFragment.getActivity().getString(R.string.rce_image_capture);
        photoAlbumText = this.currentFragment.getActivity().getString(R.string.rce_image_select_from_photo_album);
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        // Packs the extension's request code into the upper bits above 188; for example,
        // requestCode 0 gives (1 << 8) + 188 = 444, whose low eight bits are 188.
        mRequestCode = (((requestCode + 1) << 8) + 188);

        List<BottomMenuDialogNew.ButtonInfo> list = new ArrayList<>();
        list.add(new BottomMenuDialogNew.ButtonInfo(0, captureText));
        list.add(new BottomMenuDialogNew.ButtonInfo(0, photoAlbumText));
        BottomMenuDialogNew bottomMenuDialog = new BottomMenuDialogNew(this.currentFragment.getActivity(), list, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void dismiss() {

            }

            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo item, int position) {
                // Ignores a repeated tap on the same menu position that comes within the debounce
                // window of KeyBoardUtil.
                if (KeyBoardUtil.isFastDoubleClick((position + ""))) {
                    return;
                }
                text = item.buttonText;
                if (TextUtils.equals(text, captureText)) {//拍摄
                    if (PermissionCheckUtil.checkPermissions(RceCombineImagePlugin.this.currentFragment.getActivity(), permissionCameraAndStorage)) {
                        // The camera is refused while a call or conference is active, even when
                        // all permissions are granted.
                        if (CallManager.getInstance().isInCall() || MeetingManager.getInstance().isInConference()) {
                            ToastUtil.showToast(R.string.rce_forbidden_camera_for_capture);
                            return;
                        }
                        startOpenCamera(RceCombineImagePlugin.this.currentFragment, extension);
                        // The analytics user id is the cached domain account and account name
                        // joined by an underscore; the last argument tags which plugin action was
                        // used.
                        String userId = CacheManager.getInstance().getCacheGetWayDomainAccount() + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
                        RadarUtils.getInstance().onEventVersion2("extension_plugin", userId, "img_camera");
                    } else {
                        // Asks for the missing permissions with request code 255; the answer comes
                        // back to this plugin's onRequestPermissionResult, and a tip is shown
                        // meanwhile.
                        extension.requestPermissionForPluginResult(permissionCameraAndStorage, 255, RceCombineImagePlugin.this);
                        PermissionDialogUtil.showCameraAndStorageTips(RceCombineImagePlugin.this.currentFragment.getActivity());
                    }
                } else if (TextUtils.equals(text, photoAlbumText)) {//相册
                    if (PermissionCheckUtil.checkPermissions(RceCombineImagePlugin.this.currentFragment.getActivity(), permissionStorage)) {
                        openPictureSelector(RceCombineImagePlugin.this.currentFragment, mRequestCode);
                        String userId = CacheManager.getInstance().getCacheGetWayDomainAccount() + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
                        RadarUtils.getInstance().onEventVersion2("extension_plugin", userId, "img_album");
                    } else {
                        extension.requestPermissionForPluginResult(permissionStorage, 255, RceCombineImagePlugin.this);
                        PermissionDialogUtil.showStorageTips(RceCombineImagePlugin.this.currentFragment.getActivity());
                    }
                }
            }
        });
        bottomMenuDialog.show();
        // Collapses the extension panel right after showing the menu, whichever choice is made
        // later.
        extension.collapseExtension();
    }

    /**
     * Continues the flow chosen in onClick once the permission prompt is answered, checking the
     * permissions that were requested rather than the grant array.
     */
    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode, String[] permissions, int[] grantResults) {
        if (!fragment.isAdded())
            return true;

        if (TextUtils.equals(text, captureText)) {//检查相机权限
            if (PermissionCheckUtil.checkPermissions(fragment.getActivity(), permissions)) {
                if (CallManager.getInstance().isInCall() || MeetingManager.getInstance().isInConference()) {
                    ToastUtil.showToast(R.string.rce_forbidden_camera_for_capture);
                    return true;
                }
                startOpenCamera(fragment, extension);
            } else {
                // If the camera permission is still missing, its dialog is shown; only when the
                // camera is granted but storage is not does the storage dialog appear.
                if (!PermissionCheckUtil.checkPermissions(fragment.getActivity(), permissionCamera)) {
                    PermissionDialogUtil.showCameraDialog(fragment.getActivity(), null);
                } else if (!PermissionCheckUtil.checkPermissions(fragment.getActivity(), permissionStorage)) {
                    PermissionDialogUtil.showStorageDialog(fragment.getActivity(), null);
                }
            }
        } else if (TextUtils.equals(text, photoAlbumText)) {//检查读取sd卡权限
            if (PermissionCheckUtil.checkPermissions(fragment.getActivity(), permissions)) {
                Log.d("1213", "拍照onRequestPermissionResult: mRequestCode：" + mRequestCode);
                openPictureSelector(fragment, mRequestCode);
            } else {
                PermissionDialogUtil.showStorageDialog(fragment.getActivity(), null);
            }
        }
        // Every path returns true, including the early return for a detached fragment.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled camera or gallery sends nothing.
        if (resultCode == Activity.RESULT_OK) {
            Log.d("1213", "拍照onActivityResult: requestCode：" + requestCode);
            if (requestCode == REQUEST_CAMERA) {
                requestCamera(data);
            } else if (requestCode == 188) {
                requestPhoto(data);
            }
        }
    }

    /**
     * Sends each selected item in order. Images go through SendImageManager and videos through
     * SendMediaManager; other MIME types are skipped.
     */
    private void requestPhoto(Intent data) {
        List<LocalMedia> images = PictureSelector.obtainMultipleResult(data);
        if (null != images && images.size() > 0) {
            // The original-quality flag of the first item applies to every image in the batch.
            boolean isOriginal = images.get(0).isOriginal();
            for (LocalMedia media : images) {
                String mimeType = media.getMimeType();
                if (mimeType.startsWith("image")) {
                    SendImageManager.getInstance().sendImage(conversationType, targetId, media, isOriginal);
                    if (Conversation.ConversationType.PRIVATE.equals(conversationType)) {
                        if (mimeType.contains("gif")) {
                            RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, "RC:GIFMsg");
                        } else {
                            RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, "RC:ImgMsg");
                        }
                    }
                } else if (mimeType.startsWith("video")) {
                    Uri uri = Uri.parse(media.getPath() == null ? "" : media.getPath());
                    if (TextUtils.isEmpty(uri.getScheme())) {
                        uri = Uri.parse("file://" + media.getPath());
                    }
                    SendMediaManager.getInstance().sendMedia(IMCenter.getInstance().getContext(), conversationType, targetId, uri, media.getDuration());
                    if (Conversation.ConversationType.PRIVATE.equals(conversationType)) {
                        RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, "RC:SightMsg");
                    }
                }
            }
        }
    }

    /**
     * 打开相机
     */
    protected void startOpenCamera(Fragment fragment, RongExtension extension) {
        // Does nothing when the device reports no camera, so no result ever arrives in that case.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (fragment.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Uri imageUri;
            // On Android Q and above the photo target is a MediaStore URI; if creating it fails,
            // cameraPath keeps its earlier value.
            if (SdkVersionUtils.checkedAndroid_Q()) {
                imageUri = MediaUtils.createImageUri(RceApp.getContext());
                if (imageUri != null) {
                    this.cameraPath = imageUri.toString();
                }
            } else {
                File cameraFile = PictureFileUtils.createCameraFile(RceApp.getContext(), 0, "", "");
                this.cameraPath = cameraFile.getAbsolutePath();
                imageUri = PictureFileUtils.parUri(fragment.getActivity(), cameraFile);
            }
            // The camera writes the full image to imageUri, so requestCamera reads the file from
            // cameraPath rather than from the returned intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            extension.startActivityForPluginResult(cameraIntent, REQUEST_CAMERA, this);
        }
    }

    /**
     * Builds a LocalMedia from the stored cameraPath and sends it as a non-original image; the
     * intent data is not read.
     */
    private void requestCamera(Intent data) {

        SLog.e("Teams-Log", "初始化requestCamera拍照发送图片", "requestCamera");

        if (!TextUtils.isEmpty(cameraPath)) {
            File file1 = new File(cameraPath);

            LocalMedia media = new LocalMedia();

            String imgLocalPath = cameraPath;
            // The MIME type is derived from the path only, and it picks the typing status sent in
            // private chats.
            String imgType = PictureMimeType.getImageMimeType(imgLocalPath);
            if (imgType.startsWith("image")) {
                if (Conversation.ConversationType.PRIVATE.equals(conversationType)) {
                    if (imgType.contains("gif")) {
                        RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, "RC:GIFMsg");
                    } else {
                        RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, "RC:ImgMsg");
                    }
                }
            } else if (imgType.startsWith("video")) {
                if (Conversation.ConversationType.PRIVATE.equals(conversationType)) {
                    RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, "RC:SightMsg");
                }
            }
            // Non-GIF images are rotated in place by the degree read from the file, before their
            // size is measured.
            if (PictureMimeType.eqImage(imgType) && !PictureMimeType.isGif(imgType)) {
                int degree = PictureFileUtils.readPictureDegree(BaseApplication.getContext(), imgLocalPath);
                PictureFileUtils.rotateImage(degree, imgLocalPath);
            }
            // Width and height are read after rotation, so they match the stored image.
            int[] attributes = MediaUtils.getCameraImageWidthOrHeight(currentFragment.getContext(), imgLocalPath);
            media.setDuration(0);
            media.setWidth(attributes[0]);
            media.setHeight(attributes[1]);
            media.setPath(imgLocalPath);
            media.setMimeType(imgType);
            media.setSize(PictureFileUtils.getMediaSize(BaseApplication.getContext(), imgLocalPath));
            media.setChooseModel(0);

            // Camera photos are always sent with the original flag off.
            SendImageManager.getInstance().sendImage(conversationType, targetId, media, false);
        } else {
            SLog.e("Teams-Log", "拍照发送图片", "本地路径imgLocalPath为空");
        }

    }

    /**
     * 相册
     */
    private void openPictureSelector(Fragment fragment, int requestCode) {
        // Opens nothing when the fragment is null or has no context.
        if (fragment != null && fragment.getContext() != null) {

            // Whether videos may be picked comes from the kit's conversation config. The gallery
            // is portrait-only, hides its own camera entry, allows GIFs, shows four columns and
            // caps selection at nine items, and videos are limited to the IM client's duration
            // limit.
            boolean videoSetting = RongConfigCenter.conversationConfig().rc_media_selector_contain_video;
            PictureSelectionModel pictureSelectionModel = PictureSelector.create(fragment)
                    .openGallery(videoSetting ? PictureMimeType.ofAll() : PictureMimeType.ofImage())
                    .loadImageEngine(RongConfigCenter.featureConfig().getKitImageEngine())
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .videoDurationLimit(RongIMClient.getInstance().getVideoLimitTime())
                    .isCamera(false)
                    .maxSelectNum(9)
                    .imageSpanCount(4)
                    .isGif(true);

            // The result is delivered with mRequestCode and handled in onActivityResult.
            pictureSelectionModel.forResult(mRequestCode);
        }
    }
}
