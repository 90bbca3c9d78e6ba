/*
 * Implements a multi-select "save" action for the conversation screen. On click, the selected
 * messages are split into savable media (images, GIFs and short videos) and the rest. The user is
 * asked about, or told of, any excluded items, storage permission is requested, and each savable
 * item is copied into a public media directory. Images and GIFs are resolved to a local file
 * through Glide, while short videos are downloaded through the IM kit when they are not already on
 * disk. The fragment reference and a success flag are instance state shared by these asynchronous
 * callbacks, and the flag keeps the success toast to one per reset in startSaveMessage.
 */
package cn.rongcloud.rce.kit.ui.chat.action.more;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.CommStorageUtils;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.PromptDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.conversation.ConversationFragment;
import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量多选保存
 */
public class MultiSelSaveFileClickActions implements IClickActions {

    /**
     * Set in onClick and read by every later step and callback; it is the conversation screen
     * whose selection is being saved.
     */
    private ConversationFragment fragment;
    /**
     * Reset to false when each save run starts and set by the first successful save, so a batch of
     * several items shows a single success toast.
     */
    private boolean isSuccess = false;

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(cn.rongcloud.rce.kit.R.drawable.qf_ic_multi_save);
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_more_click_save);
    }

    @Override
    public boolean filter(UiMessage message) {
        return false;
    }

    @Override
    public void onClick(final Fragment curFragment) {
        // A detached fragment has no activity for dialogs or permission requests, so the click is
        // ignored.
        if (!curFragment.isAdded()) {
            return;
        }
        // The cast assumes the action is only hosted by a ConversationFragment; any other fragment
        // type throws ClassCastException here.
        this.fragment = (ConversationFragment) curFragment;
        List<Message> messageList = fragment.getSelectedUiMessages();

        final List<Message> listAllow = new ArrayList<>();
        final List<Message> listForbidden = new ArrayList<>();
        for (Message message : messageList) {
            if (!allowSave(message)) {
                listForbidden.add(message);
            } else {
                listAllow.add(message);
            }
        }
        // There are three outcomes. If some but not all messages are forbidden, a confirm dialog
        // offers to save only the allowed ones. If all are forbidden, an alert is shown. If none
        // are forbidden, including an empty selection, the code falls through to the permission
        // request. For example, 3 selected messages with 1 failed send give 1 forbidden of 3, so
        // the confirm dialog appears.
        if (listForbidden.size() > 0 && listForbidden.size() < messageList.size()) {
            DialogUtils.confirm(curFragment.getActivity(), "",
                    BaseApplication.getContext().getString(cn.rongcloud.rce.kit.R.string.rc_save_forbid_hint),
                    BaseApplication.getContext().getString(cn.rongcloud.rce.kit.R.string.rc_favorites_ignore_forbid_hint),
                    BaseApplication.getContext().getString(cn.rongcloud.rce.kit.R.string.qf_txt_cancel),
                    new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            // This path skips the permission request below; downloadImage and
                            // saveSight each call PermissionCheckUtil.requestPermissions
                            // themselves and return early when it reports false.
                            startSaveMessage(listAllow);
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    }
            ).show();
            return;
        } else if (listForbidden.size() > 0 && listForbidden.size() == messageList.size()) {
            DialogUtils.alert(curFragment.getActivity(), "",
                    BaseApplication.getContext().getString(cn.rongcloud.rce.kit.R.string.rc_save_forbid_hint),
                    new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            // Only the positive button leaves edit mode; the negative button keeps
                            // the current selection.
                            fragment.quitEditMode();
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    }
            ).show();
            return;
        }
        // startSaveMessage runs only from the granted callback; a denial shows the storage dialog
        // instead.
        final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionUtils.permission(permissions)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        startSaveMessage(listAllow);
                    }

                    @Override
                    public void onDenied() {
                        PermissionDialogUtil.showStorageDialog(fragment.getActivity(), null);
                    }
                })
                .request();
        // This check runs right after the request is issued, so when the permissions are not
        // currently held, the storage tips are shown in addition to the request.
        if (!PermissionCheckUtil.checkPermissions(fragment.getContext(), permissions)) {
            PermissionDialogUtil.showStorageTips(fragment.getActivity());
        }

    }

    /**
     * Dispatches each message by content type. The image and video saves may finish
     * asynchronously, while edit mode is left as soon as dispatching ends.
     */
    private void startSaveMessage(List<Message> list) {
        isSuccess = false;
        for (Message message : list) {
            MessageContent messageContent = message.getContent();
            if (messageContent instanceof GIFMessage || messageContent instanceof ImageMessage) {
                downloadImage(message);
            } else if (messageContent instanceof SightMessage) {
                saveSight(message);
            } else if (messageContent instanceof FileMessage) {

            }
        }
        fragment.quitEditMode();
    }

    /**
     * A message is savable only if it is not a failed send, is an image, GIF or short video, is
     * not in the file-transfer robot's conversation, and is not burn-after-reading. File messages
     * are never media, so they always yield false, whether through the null-URL check or through
     * allow.
     */
    private boolean allowSave(Message message) {
        boolean statusAllow = message.getSentStatus() != Message.SentStatus.FAILED;
        // Compares the conversation's target id with the robot id from the feature config, so
        // anything in the conversation with the file-transfer robot is excluded.
        boolean isRobot = message.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId());
        MessageContent messageContent = message.getContent();
        boolean isMedia = messageContent instanceof ImageMessage || messageContent instanceof GIFMessage || messageContent instanceof SightMessage;
        boolean isBurn = messageContent.isDestruct();
        boolean allow = statusAllow && isMedia && !isRobot && !isBurn;
        if (messageContent instanceof FileMessage) {
            FileMessage messageFile = (FileMessage) messageContent;
            if (messageFile.getFileUrl() == null) {
                return false;
            }
        }
        return allow;
    }

    /**
     * 下载消息内容文件（只针对图片）
     */
    private void downloadImage(Message message) {
        // Glide.with(fragment) and the loading indicator need an attached fragment, so nothing is
        // done otherwise.
        if (!fragment.isAdded()) {
            return;
        }
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // When requestPermissions returns false, this image is skipped without a toast.
        if (!PermissionCheckUtil.requestPermissions(fragment, permissions)) {
            return;
        }

        long start = 0;
        final Uri uri;
        // Prefers the local copy and falls back to the remote URI. The else branch casts to
        // GIFMessage, which holds because startSaveMessage only calls this for ImageMessage or
        // GIFMessage content.
        if (message.getContent() instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) message.getContent();
            if (imageMessage.getLocalUri() == null) {
                uri = imageMessage.getRemoteUri();
            } else {
                uri = imageMessage.getLocalUri();
            }
            start = System.currentTimeMillis();
        } else {
            GIFMessage gifMessage = (GIFMessage) message.getContent();
            if (gifMessage.getLocalUri() == null) {
                uri = gifMessage.getRemoteUri();
            } else {
                uri = gifMessage.getLocalUri();
            }
            start = System.currentTimeMillis();
        }

        // A null or empty URI leaves nothing to load, so the not-found toast is shown instead of
        // calling Glide.
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            ToastUtil.showToast(cn.rongcloud.rce.kit.R.string.rc_src_file_not_found);
        } else {
            fragment.showLoading();
            // Glide resolves the local or remote URI to a File, which is then copied into the
            // public directory under the "image" type.
            Glide.with(fragment).asFile().load(uri).into(new CustomTarget<File>() {
                @Override
                public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                    boolean success = CommStorageUtils.saveMediaToPublicDir(BaseApplication.getContext(), resource, "image");
                    if (success) {
                        // Posted to the main looper so the toast and the shared isSuccess flag are
                        // handled on the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isSuccess) {
                                    ToastUtil.showToast(cn.rongcloud.rce.kit.R.string.comm_text_save_success);
                                    isSuccess = true;
                                }
                            }
                        });
                    }
                    // The loading indicator is hidden whether or not the copy succeeded; a failed
                    // copy shows no message.
                    fragment.cancelLoading();
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // A load failure hides the loading indicator and reports the file as not
                    // found, once per failed image.
                    fragment.cancelLoading();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(cn.rongcloud.rce.kit.R.string.rc_src_file_not_found);
                        }
                    });
                }
            });
        }
    }


    /**
     * 保存小视频原文件
     */
    private void saveSight(Message message) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionCheckUtil.requestPermissions(fragment, permissions)) {
            return;
        }
        SightMessage msg = (SightMessage) message.getContent();
        // An existing local video file is copied at once; otherwise the message is downloaded
        // first and copied in onSuccess.
        if (isSightDownloaded(msg)) {
            copySightFile(msg);
        } else {
            RongIM.getInstance().downloadMediaMessage(message, new IRongCallback.IDownloadMediaMessageCallback() {

                @Override
                public void onSuccess(Message message) {
                    // Loading is shown only after the download succeeds, around the synchronous
                    // copy. The error and cancel callbacks only hide the indicator and show no
                    // message.
                    fragment.showLoading();
                    copySightFile((SightMessage) message.getContent());
                    fragment.cancelLoading();
                }

                @Override
                public void onProgress(Message message, int i) {

                }

                @Override
                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    fragment.cancelLoading();
                }

                @Override
                public void onCanceled(Message message) {
                    fragment.cancelLoading();
                }
            });
        }
    }

    private void copySightFile(SightMessage sight) {
        String sourceFilePath = sight.getLocalPath().getPath();
        File file = new File(sourceFilePath);
        boolean success = CommStorageUtils.saveMediaToPublicDir(BaseApplication.getContext(), file, "video");
        if (success) {
            // Unlike the image path, this runs on the calling thread without posting. It shares
            // the same isSuccess flag, so a batch mixing images and videos still produces one
            // toast.
            if (!isSuccess) {
                ToastUtil.showToast(cn.rongcloud.rce.kit.R.string.comm_text_save_success);
                isSuccess = true;
            }
        }
    }

    /**
     * Uses reflection to check whether a SightMessage's local file exists on disk. It returns true
     * only for content of exactly that class, not subclasses, whose file exists. It returns false
     * for null content, other types, a missing file or any exception.
     */
    public static boolean isSightDownloaded(MessageContent messageContent) {
        if (messageContent != null) {
            try {
                Class sightMsgClazz = Class.forName("io.rong.message.SightMessage");
                if (messageContent.getClass().equals(sightMsgClazz)) {
                    Method getLocalPathMethod = messageContent.getClass().getMethod("getLocalPath");
                    // A null local path makes toString() throw; the catch logs it and the method
                    // returns false.
                    String mediaPathString = getLocalPathMethod.invoke(messageContent).toString();
                    if (mediaPathString.startsWith("file://")) {
                        mediaPathString = mediaPathString.substring("file://".length());
                    }
                    File mediaFile = new File(mediaPathString);
                    if (mediaFile.exists()) {
                        return true;
                    }
                }
            } catch (Exception e) {
                SLog.e("Teams-Log",TAG, "isSightDownloaded Exception: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * A static field, so it is initialized before any method runs even though it is declared last.
     */
    private static final String TAG = MultiSelSaveFileClickActions.class.getSimpleName();
}
