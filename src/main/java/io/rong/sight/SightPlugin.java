/*
 * onClick stores the conversation type, target id and application context in fields. It then
 * either starts recording at once or asks for camera and microphone permission, and
 * onRequestPermissionResult checks the permissions again. Recording uses a system video-capture
 * intent started for a result. onActivityResult passes the returned URI and its measured length to
 * SendMediaManager, for the conversation stored by the last click.
 */
package io.rong.sight;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.common.util.PermissionDialogUtil;

import io.rong.common.RLog;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.conversation.extension.component.plugin.IPluginRequestPermissionResultCallback;
import io.rong.imkit.manager.SendMediaManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

/**
 * The short-video entry of the input panel. A tap asks for the camera and microphone, then records
 * with the device's camera (limited to the IM client's video length), and the recording is sent to
 * the conversation as a short video.
 */
public class SightPlugin implements IPluginModule, IPluginRequestPermissionResultCallback {

    private static final String TAG = "SightPlugin";
    /**
     * onActivityResult ignores every request code except REQUEST_RECORD.
     */
    private static final int REQUEST_RECORD = 1;
    private static final int REQUEST_PERMISSION = 2;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private Context context;
    private Conversation.ConversationType conversationType;
    private String targetId;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.qf_ic_ext_plugin_sight);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rce_sight);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension, int index) {
        Activity activity = currentFragment.getActivity();
        if (activity == null) {
            return;
        }
        // Stored before choosing a path, so both the direct path and the permission path send to
        // this conversation.
        context = activity.getApplicationContext();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        if (hasPermissions(activity)) {
            startRecord(extension);
        } else {
            // The extension reports the outcome to onRequestPermissionResult, and a tips dialog is
            // shown at the same time.
            extension.requestPermissionForPluginResult(PERMISSIONS, REQUEST_PERMISSION, this);
            PermissionDialogUtil.showSightTips(activity);
        }
    }

    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode,
                                             String[] permissions, int[] grantResults) {
        Activity activity = fragment.getActivity();
        if (!fragment.isAdded() || activity == null) {
            // Reports the result as handled even when the fragment is gone; in that case nothing
            // is recorded.
            return true;
        }
        // Checks the current permissions instead of grantResults, so anything short of both grants
        // counts as refused.
        if (hasPermissions(activity)) {
            startRecord(extension);
        } else {
            PermissionDialogUtil.showSightDialog(activity, null);
        }
        return true;
    }

    private void startRecord(RongExtension extension) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The camera app reads EXTRA_DURATION_LIMIT as a number of seconds.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, RongIMClient.getInstance().getVideoLimitTime());
        // If no app handles video capture, starting the intent would fail, so the plugin only
        // logs.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            RLog.e(TAG, "no camera app to record with");
            return;
        }
        extension.startActivityForPluginResult(intent, REQUEST_RECORD, this);
        // The panel is collapsed once the camera has been launched.
        extension.collapseExtension();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled recordings, other request codes and results without a URI are dropped.
        if (requestCode != REQUEST_RECORD || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri video = data.getData();
        SendMediaManager.getInstance().sendMedia(context, conversationType, targetId, video, durationOf(video));
    }

    /**
     * The recording's length in milliseconds, 0 when it cannot be read.
     */
    private long durationOf(Uri video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, video);
            // The duration metadata is a string of milliseconds. A null value gives 0, and a
            // non-numeric one throws NumberFormatException, which the RuntimeException handler
            // turns into 0.
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            RLog.e(TAG, "cannot read the recording's length", e);
            return 0;
        } finally {
            try {
                // release runs on both paths, and its own failure is swallowed so it cannot
                // replace the value being returned.
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }

    private static boolean hasPermissions(Context context) {
        // The first permission that is not granted makes the result false.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
