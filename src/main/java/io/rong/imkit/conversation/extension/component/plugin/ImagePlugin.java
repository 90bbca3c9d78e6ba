/*
 * onClick stores the conversation, builds the request code, then opens the gallery at once when
 * the media read permissions are held, or asks for them through the extension and opens it from
 * onRequestPermissionResult. The board is collapsed either way. The picked items arrive in
 * onActivityResult and are sent one by one: pictures through the image sender, videos through the
 * media sender, and any other type is skipped. The conversation fields must be set by onClick
 * before a result arrives.
 */
package io.rong.imkit.conversation.extension.component.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.rong.imkit.IMCenter;
import io.rong.imkit.R;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.manager.SendImageManager;
import io.rong.imkit.manager.SendMediaManager;
import io.rong.imkit.picture.PictureSelector;
import io.rong.imkit.picture.config.PictureMimeType;
import io.rong.imkit.picture.entity.LocalMedia;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.List;

/**
 * The "+" board's pictures entry: opens the gallery (pictures, and videos when the kit allows
 * them) and sends what was picked: pictures as image messages, videos as short videos.
 */
public class ImagePlugin implements IPluginModule, IPluginRequestPermissionResultCallback {

    /** The code (low byte) the gallery's result comes back with. */
    private static final int REQUEST_GALLERY = 188;
    /**
     * The gallery lets at most nine items be picked at a time.
     */
    private static final int MAX_SELECT = 9;

    /**
     * Set in onClick and read when the result arrives; protected so subclasses can see the
     * conversation.
     */
    protected Conversation.ConversationType conversationType;
    protected String targetId;
    /**
     * The full code handed to the gallery, rebuilt on each onClick.
     */
    private int requestCode;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.qf_ic_ext_plugin_image);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.qf_txt_preview_title_picture);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension, int index) {
        if (currentFragment == null || !currentFragment.isAdded()) {
            return;
        }
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        // The gallery answers the fragment directly, so its code carries this entry's place the
        // same way the extension encodes it.
        requestCode = ((index + 1) << 8) + REQUEST_GALLERY;
        String[] permissions = storagePermissions();
        // All requested permissions must be held; a fragment with no context counts as not
        // granted, so the request path is taken.
        if (granted(currentFragment.getContext(), permissions)) {
            openGallery(currentFragment);
        } else {
            extension.requestPermissionForPluginResult(permissions, REQUEST_GALLERY, this);
        }
        // Runs on both paths, so the board closes whether the gallery opens now or after the
        // permission answer.
        extension.collapseExtension();
    }

    private static String[] storagePermissions() {
        // From Android 13 on, reading media needs the separate image and video permissions;
        // earlier versions use the single storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private static boolean granted(Context context, String[] permissions) {
        if (context == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void openGallery(Fragment fragment) {
        // The kit's configuration decides whether videos can be picked as well as pictures.
        boolean withVideo = RongConfigCenter.conversationConfig().rc_media_selector_contain_video;
        PictureSelector.create(fragment)
                .openGallery(withVideo ? PictureMimeType.ofAll() : PictureMimeType.ofImage())
                .loadImageEngine(RongConfigCenter.featureConfig().getKitImageEngine())
                .videoDurationLimit(RongIMClient.getInstance().getVideoLimitTime())
                .isCamera(false)
                .maxSelectNum(MAX_SELECT)
                .isGif(true)
                .forResult(requestCode);
    }

    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode,
                                             String[] permissions, int[] grantResults) {
        // The permissions are checked again instead of reading grantResults; when any is still
        // missing, or the fragment is gone, nothing opens.
        if (fragment != null && fragment.isAdded() && granted(fragment.getContext(), permissions)) {
            openGallery(fragment);
        }
        // Always reports the answer as handled, whether or not the gallery opened.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the low-byte code is matched here.
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_GALLERY || data == null) {
            return;
        }
        List<LocalMedia> medias = PictureSelector.obtainMultipleResult(data);
        if (medias == null || medias.isEmpty()) {
            return;
        }
        // The first item's original flag is used for every picture in the batch.
        boolean original = medias.get(0).isOriginal();
        for (LocalMedia media : medias) {
            // A missing MIME type becomes empty, so the item matches neither branch and is
            // skipped.
            String mimeType = media.getMimeType() == null ? "" : media.getMimeType();
            if (mimeType.startsWith("image")) {
                SendImageManager.getInstance().sendImage(conversationType, targetId, media, original);
            } else if (mimeType.startsWith("video")) {
                Uri uri = Uri.parse(media.getPath() == null ? "" : media.getPath());
                if (TextUtils.isEmpty(uri.getScheme())) {
                    uri = Uri.parse("file://" + media.getPath());
                }
                SendMediaManager.getInstance().sendMedia(IMCenter.getInstance().getContext(), conversationType,
                        targetId, uri, media.getDuration());
            }
        }
    }
}
