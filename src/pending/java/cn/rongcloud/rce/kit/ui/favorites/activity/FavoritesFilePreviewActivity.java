/*
 * Previews a favorited file on top of BaseFilePreviewActivity, which receives a DownloadInfo built
 * from the launch extras. Callers launch it through activityStart or fragmentStart, passing the
 * FileMessage, a save directory and the favorite uid. readIntent copies these into fields before
 * the base setup runs. When the base class reports a new local file name, the message's local path
 * is rewritten, the stored favorite content is updated, and the updated message is returned as the
 * activity result. The option menu forwards the file or deletes the favorite, posting a
 * FavoritesSingleDeleteEvent on success.
 */
package cn.rongcloud.rce.kit.ui.favorites.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.favorites.FavoritesEvent;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.rce.kit.ui.widget.BaseFilePreviewActivity;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.eventbus.EventBus;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class FavoritesFilePreviewActivity extends BaseFilePreviewActivity {
    /**
     * These extra keys are shared by the two start helpers, readIntent, and the result intent
     * built in onFileNameChanged.
     */
    public static final String INTENT_FILE_MESSAGE = "file_message" ;
    public static final String INTENT_IDENTIFY_ID = "identify_id" ;
    public static final String INTENT_SAVE_PATH = "save_path" ;
    private static final String TAG = FavoritesFilePreviewActivity.class.getSimpleName();


    /**
     * Favorite uid taken from INTENT_IDENTIFY_ID; it is used for content updates, deletion, the
     * delete event and the result intent.
     */
    private String uid;
    private FileMessage fileMessage;
    private String savePath;
    /**
     * Name of an already known local copy, or null when the message has no local path or the path
     * yields an empty name.
     */
    private String saveFileName = null;

    private String fileName;
    private String url;
    private long size;

    public static void activityStart(Activity activity, FileMessage message, String savePath, String identifyId,
            int requestCode) {
        Intent intent = new Intent(activity, FavoritesFilePreviewActivity.class);
        intent.putExtra(INTENT_FILE_MESSAGE, message);
        intent.putExtra(INTENT_SAVE_PATH, savePath);
        intent.putExtra(INTENT_IDENTIFY_ID, identifyId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Unlike activityStart, this returns without launching when the fragment has no context, for
     * example when it is detached.
     */
    public static void fragmentStart(Fragment fragment, FileMessage message, String savePath, String identifyId,
            int requestCode) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, FavoritesFilePreviewActivity.class);
        intent.putExtra(INTENT_FILE_MESSAGE, message);
        intent.putExtra(INTENT_SAVE_PATH, savePath);
        intent.putExtra(INTENT_IDENTIFY_ID, identifyId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fields are filled before super.onCreate so they are already set if the base setup calls
        // back into onCreateActionBar, which titles the bar with fileName, or into
        // getDownloadInfo.
        readIntent(getIntent());
        super.onCreate(savedInstanceState);

        // The icon resource is chosen from the type implied by the file name.
        int id = FileTypeUtils.fileTypeImageId(MultiDexApp.getContext(), fileMessage.getName());
        fileImage.setImageResource(id);
    }

    private void readIntent(Intent intent) {
        fileMessage = intent.getParcelableExtra(INTENT_FILE_MESSAGE);
        uid = intent.getStringExtra(INTENT_IDENTIFY_ID);
        savePath = intent.getStringExtra(INTENT_SAVE_PATH);
        // Example: a local path ending in /files/report.pdf gives saveFileName report.pdf, which
        // is handed to the base class through getDownloadInfo.
        if (fileMessage.getLocalPath() != null) {
            saveFileName = new File(fileMessage.getLocalPath().toString()).getName();
            if(TextUtils.isEmpty(saveFileName)){
                saveFileName = null;
            }
        }
        fileName = fileMessage.getName();
        // getFileUrl must be non-null here, or toString throws during onCreate.
        url = fileMessage.getFileUrl().toString();
        size = fileMessage.getSize();
    }


    @Override
    protected void onFileNameChanged(String fileName) {
        // Example: savePath /sdcard/dl and fileName report%20v2.pdf give the local path
        // /sdcard/dl/report v2.pdf, because Uri.decode turns percent escapes back into plain
        // characters.
        fileMessage.setLocalPath(Uri.parse(savePath + File.separator + Uri.decode(fileName)));
        try {
            // The re-encoded message becomes the favorite's stored content, so later openings see
            // the new local path; an encoding failure only logs, and the result below is still
            // set.
            String content = new String(fileMessage.encode(), "UTF-8");
            FavoritesTask.getInstance().updateContentAsync(uid, content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // RESULT_OK carries the updated message and uid back to the caller that started this
        // screen with a request code.
        Intent intent = new Intent();
        intent.putExtra(INTENT_FILE_MESSAGE, fileMessage);
        intent.putExtra(INTENT_IDENTIFY_ID, uid);
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        final View customView = actionBar.setActionBar(R.layout.rce_action_bar_favorites);
        TextView textView = (TextView) customView.findViewById(R.id.rce_tv_nav_title);
        textView.setText(fileName);

        View navLeftBtn = customView.findViewById(R.id.rce_imgbtn_nav_back);
        navLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View navRightBtn = customView.findViewById(R.id.rce_imgbtn_nav_option);
        navRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }


    public void showDialog() {
        String[] itemNames = new String[]{
                getResources().getString(R.string.rce_transfer_picture),
                getResources().getString(R.string.rce_remove)
        };

        OptionsPopupDialog.newInstance(this, itemNames)
                .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        if (which == 0) {
                            Intent intent = new Intent(FavoritesFilePreviewActivity.this, ForwardActivity.class);
                            intent.putExtra(ForwardConst.SINGLE_FORWARD, true);
                            // The forward screen takes a Message, so the file content is wrapped
                            // in a new one built with a literal target id and a private
                            // conversation type.
                            Message message = Message.obtain("targetId", Conversation.ConversationType.PRIVATE, fileMessage);
                            intent.putExtra(ForwardConst.FORWARD_MESSAGE, message);
                            startActivity(intent);
                        } else if (which == 1) {
                            // On success, the toast, the event carrying this uid and finish run in
                            // that order on the UI thread.
                            FavoritesTask.getInstance().deleteSingleFavorite(uid, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    Toast.makeText(FavoritesFilePreviewActivity.this, R.string.rce_delete_success, Toast.LENGTH_SHORT).show();
                                    FavoritesEvent.FavoritesSingleDeleteEvent event = new FavoritesEvent.FavoritesSingleDeleteEvent(uid);
                                    EventBus.getDefault().post(event);
                                    finish();
                                }
                            });
                        }
                    }
                })
                .show();
    }

    @Override
    protected DownloadInfo getDownloadInfo() {
        // Arguments passed in this order: known local name, display name, target directory, remote
        // url, uid and size.
        return new DownloadInfo(saveFileName, fileName, savePath, url, uid, size);
    }
}
