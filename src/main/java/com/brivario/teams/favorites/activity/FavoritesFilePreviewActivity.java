/*
 * File preview screen for a favorited file message, built on BaseFilePreviewActivity. The two
 * static launchers put the FileMessage, a save path and the favorite's uid into the Intent.
 * createApp reads them back before the file-type icon is set, and getFileInfo gives the base class
 * a DownloadInfo built from those values. The options menu forwards the file or deletes the
 * favorite by uid, posting a FavoritesSingleDeleteEvent on success.
 */
package com.brivario.teams.favorites.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.application.MultiDexApp;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesEvent;

import io.rong.file.preview.BaseFilePreviewActivity;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.DownloadInfo;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class FavoritesFilePreviewActivity extends BaseFilePreviewActivity {

    private static final String TAG = "FavoritesFilePreviewActivity";
    public static final String INTENT_FILE_MESSAGE = "file_message";
    public static final String INTENT_SAVE_PATH = "save_path";
    public static final String INTENT_IDENTIFY_ID = "identify_id";
    private String fileName;
    private long size;
    private String url; // 文件的 url 地址
    private String saveFileName = null; // 应该保存的文件名
    private FileMessage fileMessage;
    private String savePath;
    private String uid;

    /**
     * Starts the preview for a result, so the result comes back to the calling activity under
     * reqCode.
     */
    public static void activityStart(Activity activity, FileMessage fileMessage, String savePath, String identifyId, int reqCode) {
        Intent intent = new Intent(activity, FavoritesFilePreviewActivity.class);
        intent.putExtra(INTENT_FILE_MESSAGE, fileMessage);
        intent.putExtra(INTENT_SAVE_PATH, savePath);
        intent.putExtra(INTENT_IDENTIFY_ID, identifyId);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void fragmentStart(Fragment fragment, FileMessage fileMessage, String savePath, String identifyId, int reqCode) {
        Context context = fragment.getContext();
        // Returns without starting anything when the fragment has no context, so no result will
        // arrive in that case.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, FavoritesFilePreviewActivity.class);
        intent.putExtra(INTENT_FILE_MESSAGE, fileMessage);
        intent.putExtra(INTENT_SAVE_PATH, savePath);
        intent.putExtra(INTENT_IDENTIFY_ID, identifyId);
        fragment.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // readIntent must run first, because fileMessage is null until it is read from the extras
        // and the next line uses it.
        readIntent(getIntent());
        mFileTypeImage.setImageResource(FileTypeUtils.fileTypeImageId(MultiDexApp.getContext(), fileMessage.getName()));
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(fileName);
    }

    @Override
    public void onOptionClick() {
        // The base class's option handling runs before the favorites dialog is shown.
        super.onOptionClick();
        showDialog();
    }

    private void readIntent(Intent intent) {
        fileMessage = intent.getParcelableExtra(INTENT_FILE_MESSAGE);
        uid = intent.getStringExtra(INTENT_IDENTIFY_ID);
        savePath = intent.getStringExtra(INTENT_SAVE_PATH);
        if (fileMessage.getLocalPath() != null) {
            // saveFileName is the last segment of the local path, so "/a/b/report.pdf" gives
            // "report.pdf". An empty name becomes null, and it also stays null when there is no
            // local path.
            File file = new File(fileMessage.getLocalPath().toString());
            saveFileName = file.getName();
            if (TextUtils.isEmpty(saveFileName)) {
                saveFileName = null;
            }
        }
        fileName = fileMessage.getName();
        // The file URL must be present, since toString is called on it without a check.
        url = fileMessage.getFileUrl().toString();
        size = fileMessage.getSize();
    }

    @Override
    protected void getFileInfo() {
        // Answers the base class's request for file details with the save path, the remote URL and
        // the favorite uid as the identifying id.
        callback.onCallback(new DownloadInfo(savePath, url, uid));
    }

    public void showDialog() {
        String forward = getResources().getString(R.string.favorites_forward);
        String delete = getResources().getString(R.string.favorites_delete);
        OptionsPopupDialog.newInstance(this, new String[]{forward, delete}).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                if (which == 0) {
                    // The forward screen takes a Message, so the stored file content is wrapped in
                    // a private-conversation message built with a fixed target id.
                    Message message = Message.obtain("targetId", Conversation.ConversationType.PRIVATE, fileMessage);
                    RouteUtils.routeToForwardActivity(FavoritesFilePreviewActivity.this, message, true, false);
                } else if (which == 1) {
                    // Deletes by the uid from the launch Intent. On success it shows a toast,
                    // notifies subscribers and closes this preview.
                    FavoritesTask.getInstance().deleteSingleFavorite(uid, new BooleanResultCallback() {
                        @Override
                        public void onTrueOnUiThread() {
                            Toast.makeText(FavoritesFilePreviewActivity.this, R.string.favorites_delete_success, Toast.LENGTH_SHORT).show();
                            EventBus.getDefault().post(new FavoritesEvent.FavoritesSingleDeleteEvent(uid));
                            finish();
                        }
                    });
                }
            }
        }).show();
    }
}
