/*
 * onClick stores the conversation and opens the system document picker with multiple selection
 * allowed; the picked files come back through onActivityResult. Each file then gets read
 * permission kept and is turned into a file message and sent on a background thread. The
 * conversation is read from fields set by the last onClick, so a result is only acted on after an
 * onClick has set them (context is checked for null).
 */
package io.rong.imkit.conversation.extension.component.plugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.rong.common.RLog;
import io.rong.imkit.IMCenter;
import io.rong.imkit.R;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The "+" board's file entry: picks files with the system picker and sends each as a file message. */
public class FilePlugin implements IPluginModule {

    private static final String TAG = "FilePlugin";
    /**
     * Results carrying any other request code are ignored in onActivityResult.
     */
    private static final int REQUEST_FILE = 100;
    /**
     * Static and single-threaded, so it is shared by every FilePlugin, and files are read and sent
     * one at a time in the order they were queued.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private Context context;
    private Conversation.ConversationType conversationType;
    private String targetId;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.qf_ic_ext_plugin_file);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_ext_plugin_file);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension, int index) {
        if (currentFragment == null || !currentFragment.isAdded()) {
            return;
        }
        // The application context is kept, so holding it after the fragment is gone does not hold
        // the fragment's activity.
        context = currentFragment.requireContext().getApplicationContext();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        extension.startActivityForPluginResult(intent, REQUEST_FILE, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, an empty result, or a result arriving before any onClick set the
        // context is dropped.
        if (requestCode != REQUEST_FILE || resultCode != Activity.RESULT_OK || data == null || context == null) {
            return;
        }
        final List<Uri> uris = new ArrayList<>();
        // When several files are picked they come as ClipData; a single pick may come only as
        // getData, so both are checked and ClipData wins.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // The fields are copied to locals so the queued tasks send to the conversation chosen at
        // pick time, even if a later onClick changes the fields first.
        final Context appContext = context;
        final Conversation.ConversationType type = conversationType;
        final String target = targetId;
        for (final Uri uri : uris) {
            try {
                // Keeps the right to read the file after the picker is gone (the upload reads it later).
                appContext.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                // A grant that can't be kept is logged and the file is still queued.
                RLog.i(TAG, "no persistable permission for " + uri);
            }
            // Reading the file's name and size touches the disk.
            IO.execute(() -> {
                FileMessage fileMessage = FileMessage.obtain(appContext, uri);
                // A file that can't be made into a file message is logged and skipped; the other
                // files still go.
                if (fileMessage == null) {
                    RLog.e(TAG, "can't read " + uri);
                    return;
                }
                Message message = Message.obtain(target, type, fileMessage);
                // Sent with no callbacks, so this code learns nothing of the outcome.
                IMCenter.getInstance().sendMediaMessage(message, null, null,
                        (IRongCallback.ISendMediaMessageCallback) null);
            });
        }
    }
}
