/*
 * Lets the user download a message's file and then open it, from one screen whose single button
 * changes role. createApp takes the file from the FILE_MESSAGE extra or from the message's
 * content, shows its details, and keeps a local path only if that file still exists. A tap either
 * opens mLocalPath or starts getFileInfo, which downloads either through the client as a message
 * or through callback into downloadFile. Each of those routes ends in onDownloaded, which resets
 * the progress bar and the button and relabels it through showOperation. mLocalPath is the one
 * piece of state that decides between open and download.
 */
package io.rong.file.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.ToastUtil;

import io.rong.imkit.R;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.DownloadInfo;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.io.File;

/**
 * A file of a message: its type icon, name and size; "download" fetches it (a chat's file is
 * downloaded as its message, so the chat sees the local copy), then "open" shows a document in the
 * screen's preview or hands the file to an app of the device. Subclasses that are no chat's (a
 * favourite) say where the file comes from in {@link #getFileInfo()}.
 */
public class BaseFilePreviewActivity extends BaseActivity {

    /** Where to download from and to; subclasses answer {@link #getFileInfo()} through it. */
    public interface FileInfoCallback {
        /**
         * Receives the save directory, the URL and the message uid; the instance this class holds
         * passes them straight to downloadFile.
         */
        void onCallback(DownloadInfo downloadInfo);
    }

    protected ImageView mFileTypeImage;
    protected TextView mFileNameView;
    protected TextView mFileSizeView;
    protected Button mOperationButton;
    protected ProgressBar mProgressBar;
    protected Message mMessage;
    protected FileMessage mFileMessage;
    /**
     * Null until a file is known to be on the device; once set, the button opens the file instead
     * of downloading it.
     */
    private String mLocalPath;

    /**
     * Overrides of getFileInfo hand their DownloadInfo here, so their downloads get the same
     * progress, failure toast and result handling as the built-in path.
     */
    protected final FileInfoCallback callback = this::downloadFile;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rc_ac_file_preview);
        mFileTypeImage = findViewById(R.id.rc_file_type_image);
        mFileNameView = findViewById(R.id.rc_file_name);
        mFileSizeView = findViewById(R.id.rc_file_size);
        mOperationButton = findViewById(R.id.rc_file_operation);
        mProgressBar = findViewById(R.id.rc_file_progress);
        Intent intent = getIntent();
        mMessage = intent.getParcelableExtra(CommonConstant.ConversationConst.MESSAGE);
        mFileMessage = intent.getParcelableExtra(CommonConstant.ConversationConst.FILE_MESSAGE);
        // An explicit FILE_MESSAGE extra wins. The message's content is used only when that extra
        // is absent and the content really is a FileMessage; otherwise the file stays null and
        // only the button label is set.
        if (mFileMessage == null && mMessage != null && mMessage.getContent() instanceof FileMessage) {
            mFileMessage = (FileMessage) mMessage.getContent();
        }
        if (mFileMessage != null) {
            mFileNameView.setText(mFileMessage.getName());
            mFileSizeView.setText(FileTypeUtils.formatFileSize(mFileMessage.getSize()));
            mFileTypeImage.setImageResource(FileTypeUtils.fileTypeImageId(this, mFileMessage.getName()));
            Uri local = mFileMessage.getLocalPath();
            // A stored local path counts only if the file is still on disk. A copy deleted since
            // then falls back to the download label instead of failing when opened.
            if (local != null && local.getPath() != null && new File(local.getPath()).exists()) {
                mLocalPath = local.getPath();
            }
        }
        showOperation();
        mOperationButton.setOnClickListener(v -> {
            if (mLocalPath != null) {
                openFile(mLocalPath);
            } else {
                // Disabling the button keeps a second tap from starting another download while one
                // runs; onDownloaded re-enables it on every outcome.
                mOperationButton.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);
                getFileInfo();
            }
        });
    }

    /**
     * Downloads the screen's file: a chat's file as its message; otherwise from the file's url
     * into the app's files.
     */
    protected void getFileInfo() {
        if (mMessage != null && mMessage.getContent() instanceof FileMessage) {
            // Calls the client directly rather than IMCenter.downloadMediaMessage, so IMCenter's
            // message event listeners get no progress or result from this screen. The client picks
            // the target location and reports it through the downloaded message's content.
            RongIMClient.getInstance().downloadMediaMessage(mMessage, new IRongCallback.IDownloadMediaMessageCallback() {
                @Override
                public void onSuccess(Message message) {
                    Uri local = ((FileMessage) message.getContent()).getLocalPath();
                    onDownloaded(local == null ? null : local.getPath());
                }

                @Override
                public void onProgress(Message message, int progress) {
                    mProgressBar.setProgress(progress);
                }

                @Override
                public void onError(Message message, RongIMClient.ErrorCode code) {
                    onDownloaded(null);
                }

                @Override
                public void onCanceled(Message message) {
                    onDownloaded(null);
                }
            });
        } else if (mFileMessage != null && mFileMessage.getFileUrl() != null) {
            // The message uid is empty when there is no chat message. The call goes through
            // callback, the same entry that subclass overrides use.
            callback.onCallback(new DownloadInfo(new File(getFilesDir(), "file").getPath(),
                    mFileMessage.getFileUrl().toString(), mMessage == null ? "" : mMessage.getUId()));
        } else {
            // With neither a chat message nor a URL there is nothing to fetch. This is reported as
            // a failure at once, which also hides the progress bar and re-enables the button.
            onDownloaded(null);
        }
    }

    private void downloadFile(DownloadInfo info) {
        // A one-element array, so the anonymous callback can replace the name when the client
        // renames the file; onSuccess then builds the path from the latest name. Without a message
        // name the URL's last segment is used, e.g. a URL ending in /docs/report.pdf gives
        // report.pdf.
        String[] name = {mFileMessage != null && !TextUtils.isEmpty(mFileMessage.getName())
                ? mFileMessage.getName() : Uri.parse(info.getUrl()).getLastPathSegment()};
        RongIMClient.getInstance().downloadMediaFile(info.getUid(), info.getUrl(), name[0], info.getSavePath(),
                new IRongCallback.IDownloadMediaFileCallback() {
                    @Override
                    public void onSuccess() {
                        onDownloaded(new File(info.getSavePath(), name[0]).getPath());
                    }

                    @Override
                    public void onProgress(int progress) {
                        mProgressBar.setProgress(progress);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode code) {
                        onDownloaded(null);
                    }

                    @Override
                    public void onCanceled() {
                        onDownloaded(null);
                    }

                    @Override
                    public void onFileNameChanged(String newFileName) {
                        name[0] = newFileName;
                    }
                });
    }

    private void onDownloaded(String path) {
        mProgressBar.setVisibility(View.GONE);
        mOperationButton.setEnabled(true);
        // Error, cancel and a missing source all arrive as null: the toast shows and the button
        // keeps its download label. A path becomes mLocalPath, and RESULT_OK tells the calling
        // screen that a file is now on the device.
        if (path == null) {
            ToastUtil.showToast(R.string.qf_txt_download_failed);
        } else {
            mLocalPath = path;
            setResult(RESULT_OK);
        }
        showOperation();
    }

    private void showOperation() {
        mOperationButton.setText(mLocalPath != null ? R.string.rc_file_preview_open : R.string.rc_file_preview_download);
    }

    /**
     * A document the preview reads is shown in this screen; any other file goes to an app of the
     * device.
     */
    protected void openFile(String path) {
        // openDocument returning true means the file was shown in the preview container. Otherwise
        // the file is shared through a FileProvider whose authority is the package name plus
        // .FileProvider, with a wildcard type and read permission granted, and the user picks an
        // app in a chooser.
        if (PreviewDocumentHelper.openDocument(path, this, R.id.rc_file_preview_container)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", new File(path)), "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.rce_please_choice_corresponding_app_open_file)));
    }
}
