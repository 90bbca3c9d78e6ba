/*
 * Handles the "save" action when several messages are checked in a conversation. It splits the
 * checked messages into savable and non-savable ones, and prompts the user when some or all of
 * them cannot be saved. It then copies each savable image, GIF or short video into the image save
 * directory and publishes it to the media store. Images are read through ImageLoader and its disk
 * cache; videos are downloaded first if they are not yet local. The shared isSuccess flag is
 * cleared at the start of each save batch, so the success toast appears at most once per batch
 * instead of once per file. The dialogs in onClick use the Context stored by obtainDrawable, so
 * obtainDrawable has to run first.
 */
package cn.rongcloud.rce.kit.ui.file;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.util.Utils;
import io.rong.imkit.rcelib.FeatureConfigManager;
import cn.rongcloud.widget.PromptDialog;

import io.rong.common.FileUtils;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imkit.RongIM;
import io.rong.imkit.actions.IClickActions;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.utilities.KitStorageUtils;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RceSaveFileClickActions implements IClickActions {
    private static final String TAG = RceSaveFileClickActions.class.getSimpleName();
    /**
     * Set on each onClick and used later by the asynchronous callbacks for loading dialogs,
     * permission requests and the save directory.
     */
    private ConversationFragment fragment;
    private Context context;
    /**
     * Becomes true once a success toast has been shown, which silences the toast for later files
     * in the same batch.
     */
    private boolean isSuccess = false;

    @Override
    public Drawable obtainDrawable(Context context) {
        this.context = context;
        return context.getResources().getDrawable(R.drawable.rce_ic_multi_save);
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources().getString(R.string.rce_more_click_save);
    }

    @Override
    public void onClick(Fragment currentFragment) {
        // The cast assumes the host is a ConversationFragment; any other Fragment type throws
        // ClassCastException here.
        fragment = (ConversationFragment) currentFragment;
        List<Message> checkedMsgs = fragment.getCheckedMessages();
        final List<Message> allowMsgs = new ArrayList<>();
        List<Message> forbidMsgs = new ArrayList<>();
        for (Message msg : checkedMsgs) {
            if (!allowSave(msg)) {
                forbidMsgs.add(msg);
            } else {
                allowMsgs.add(msg);
            }
        }
        // Partial case: with 5 checked and 2 forbidden, the prompt lets the user go on and save
        // the 3 allowed messages; the negative button saves nothing.
        if (forbidMsgs.size() > 0 && forbidMsgs.size() < checkedMsgs.size()) {
            PromptDialog promptDialog = PromptDialog.newInstance(context, "", context.getString(R.string.rce_save_forbid_hint), context.getString(R.string.rce_favorites_ignore_forbid_hint));
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startSaveMessage(allowMsgs);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            promptDialog.show();
        } else if (forbidMsgs.size() > 0 && forbidMsgs.size() == checkedMsgs.size()) {
            final PromptDialog promptDialog = PromptDialog.newInstance(context, context.getString(R.string.rce_save_forbid_hint));
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            promptDialog.disableCancel();
            promptDialog.show();

        } else {
            // Reached when nothing is forbidden, including an empty selection; an empty list saves
            // nothing but still resets the multi-select state.
            startSaveMessage(allowMsgs);
        }
    }

    private void startSaveMessage(List<Message> allowMessages) {
        // Cleared here so a new batch can show its own success toast.
        isSuccess = false;
        for (Message msg : allowMessages) {
            MessageContent content = msg.getContent();
            if (content instanceof ImageMessage || content instanceof GIFMessage) {
                downloadImage(msg);
            } else if (content instanceof SightMessage) {
                saveSight(msg);
            } else {
                if (content instanceof FileMessage) {
                }
            }
        }
        // Runs right after dispatching, so multi-select ends while image loads and video downloads
        // may still be in progress.
        fragment.resetMoreActionState();
    }

    /**
     * A message is savable only if it did not fail to send, holds an image, GIF or sight, is not
     * addressed to the file-transfer robot's target id, and is not a self-destructing message;
     * e.g. a sent ImageMessage in an ordinary chat passes, and the same message with status FAILED
     * does not.
     */
    private boolean allowSave(Message msg) {
        boolean isSendSuccess = msg.getSentStatus() != Message.SentStatus.FAILED;
        boolean isFileMsg = msg.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId());
        MessageContent content = msg.getContent();
        boolean isMediaMsg = content instanceof ImageMessage || content instanceof GIFMessage || content instanceof SightMessage;
        boolean isDestruct = msg.getContent().isDestruct();
        boolean allowSave = isSendSuccess && isMediaMsg && !isFileMsg && !isDestruct;
        if (content instanceof FileMessage && ((FileMessage) content).getFileUrl() == null) {
            allowSave = false;
        }
        return allowSave;
    }

    private void downloadImage(Message message) {
        String[] needPermissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // When this returns false, the image is skipped for this batch and is not retried later.
        if (!PermissionCheckUtil.requestPermissions(fragment, needPermissions)) {
            return;
        }

        final MessageContent imageContent = message.getContent();
        // Only ImageMessage or GIFMessage content reaches this method, so the cast in the else
        // branch holds.
        Uri localUri = imageContent instanceof GIFMessage ? ((GIFMessage) imageContent).getLocalUri() : ((ImageMessage) imageContent).getLocalUri();
        Uri remoteUri = imageContent instanceof GIFMessage ? ((GIFMessage) imageContent).getRemoteUri() : ((ImageMessage) imageContent).getRemoteUri();

        Uri largeUri;
        // The local copy is preferred over the remote one; the remote URI is used only when no
        // local URI exists.
        if (localUri == null) {
            largeUri = remoteUri;
        } else {
            largeUri = localUri;
        }

        if (largeUri == null || TextUtils.isEmpty(largeUri.toString())) {
            ToastUtil.showToast(R.string.rc_src_file_not_found);
            return;
        }

        final Uri finalLargeUri = largeUri;
        // Loading is asynchronous: the save work and the toasts happen in the listener callbacks,
        // not in this method.
        ImageLoader.getInstance().loadImage(largeUri.toString(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                fragment.showLoadingDialog();
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                fragment.cancelLoadingDialog();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(R.string.rc_src_file_not_found);
                    }
                });
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Copying the cached file keeps the original bytes; only when there is no cache
                // entry is the decoded bitmap written out instead.
                File cacheImg = ImageLoader.getInstance().getDiskCache().get(finalLargeUri.toString());
                // The name is the current time in milliseconds plus ".jpg", which keeps saves made
                // at different moments from overwriting each other.
                String fileName = System.currentTimeMillis() + ".jpg";
                String imagePath = RongUtils.getImageSavePath(fragment.getContext());
                File saveImg = null;
                if (cacheImg != null) {
                    saveImg = FileUtils.copyFile(cacheImg, imagePath + File.separator, fileName);
                } else {
                    saveImg = FileUtils.convertBitmap2File(bitmap, imagePath + File.separator, fileName);
                }
                // The scan and the public-directory copy run only when the target file was
                // actually written.
                if (saveImg != null && saveImg.exists()) {
                    MediaScannerConnection.scanFile(
                            fragment.getContext(),
                            new String[]{imagePath + File.separator + fileName},
                            null, null);
                    KitStorageUtils.saveMediaToPublicDir(fragment.getContext(), saveImg, "image");
                }
                fragment.cancelLoadingDialog();
                // When saving fails, the dialog is still closed, but no toast is shown.
                if (saveImg == null || !saveImg.exists()) {
                    return;
                }
                // Posted to the main looper because the listener may run on another thread; the
                // flag is checked inside the posted task, so only the first success in the batch
                // shows the toast.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isSuccess) {
                            ToastUtil.showToast(R.string.rce_save_picture_at);
                            isSuccess = true;
                        }
                    }
                });
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    private void saveSight(Message message) {
        String[] needPermissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (!PermissionCheckUtil.requestPermissions(fragment, needPermissions)) {
            return;
        }
        SightMessage sightMessage = (SightMessage) message.getContent();
        // A video that is already downloaded is copied straight away, without a loading dialog.
        if (Utils.isSightDownloaded(sightMessage)) {
            copySightFile(sightMessage);
        } else {
            //视频未下载，去下载
            RongIM.getInstance().downloadMediaMessage(message, new IRongCallback.IDownloadMediaMessageCallback() {
                @Override
                public void onSuccess(Message message) {
                    // The dialog is shown and closed around a synchronous copy, so it is only
                    // visible during the file copy itself.
                    fragment.showLoadingDialog();
                    SightMessage content = ((SightMessage) message.getContent());
                    copySightFile(content);
                    fragment.cancelLoadingDialog();
                }

                @Override
                public void onProgress(Message message, int i) {

                }

                @Override
                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    // A failed download only closes the dialog; the user gets no toast for it.
                    fragment.cancelLoadingDialog();
                }

                @Override
                public void onCanceled(Message message) {
                    fragment.cancelLoadingDialog();
                }
            });
        }
    }

    private void copySightFile(SightMessage sightMessage) {
        String path = sightMessage.getLocalPath().toString();
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        final File saveFile = new File(path);
        String imagePath = RongUtils.getImageSavePath(fragment.getContext());
        // The ".mp4" name is the current time in milliseconds, the same scheme the image path
        // uses.
        String fileName = System.currentTimeMillis() + ".mp4";
        File file = FileUtils.copyFile(saveFile, imagePath + File.separator, fileName);//copy
        if (file != null && file.exists()) {
            MediaScannerConnection.scanFile(
                    fragment.getContext(),
                    new String[]{imagePath + File.separator + fileName},
                    null, null);
            KitStorageUtils.saveMediaToPublicDir(fragment.getContext(), file, "video");
        }
        // Shows the success toast only for the first video copied in the batch that has not
        // already shown one.
        if (file != null && file.exists() && !isSuccess) {
            ToastUtil.showToast(R.string.rce_save_success);
            isSuccess = true;
        }
    }


}
