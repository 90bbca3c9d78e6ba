/*
 * Receives incoming share intents, checks whether the app is already running, rewrites the shared
 * streams into app-local files, then forwards the same intent to SharedToTeamsActivity or
 * SplashActivity and closes itself. normalizeShareStream removes URI grant flags and replaces each
 * EXTRA_STREAM uri with the result of copyStreamToLocal. That method copies non-file uris into the
 * cache and accepts file uris only when isInsideAppData finds them outside the app's data
 * directory. If any stream cannot be made local, the share is abandoned with a toast.
 */
package cn.rongcloud.rce.kit.share;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.ComponentActivity;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.UriUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片分享页面判断是否是app 已启动分流
 */
public class SharedReceiverActivity extends ComponentActivity {
    private static final String TAG = SharedReceiverActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app counts as running if one of its tasks has MainActivity as its base, or if the
        // MainActivity.isCreate static flag is set.
        boolean isRunning = isMainActivityRunning()||MainActivity.isCreate;
        Log.d(TAG,"初始化onCreate:分享SharedReceiverActivity ");
        startTeamsShare(isRunning);
    }

    /**
     * 根据app 是否已启动 跳转不同页面进行处理
     */
    private void startTeamsShare(boolean isRunning) {
        try {
            Intent intent = getIntent();
            // Streams are rewritten before the target is chosen, so both targets receive the same
            // rewritten intent.
            if (!normalizeShareStream(intent)) {
                ToastUtil.showToast("分享失败");
                finishAfterTransition();
                return;
            }
            // If the app is running, the share picker opens directly with the bottom slide-in
            // animation. Otherwise the intent goes to the splash screen with IS_SHARE set to true.
            if (isRunning) {
                intent.setClass(SharedReceiverActivity.this, SharedToTeamsActivity.class);
                Bundle bundle = ActivityOptions.makeCustomAnimation(SharedReceiverActivity.this, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle();
                startActivity(intent, bundle);
            } else {
                intent.setClass(SharedReceiverActivity.this, SplashActivity.class);
                intent.putExtra(CommonConstant.IS_SHARE, true);
                startActivity(intent);
            }


        } catch (Exception e) {
            // Any exception while rewriting or launching ends in the same toast, and the activity
            // still finishes below.
            SLog.e("Teams-Log", TAG, e.getMessage());
            ToastUtil.showToast("分享失败");
        }
        // Reached both on success and after an exception, so this activity never stays on screen.
        finishAfterTransition();

    }

    private boolean normalizeShareStream(Intent intent) {
        if (intent == null) {
            return true;
        }

        // Grant flags are cleared from the intent that will be sent on, so the next activity is
        // not handed the sender's URI grants and reads the local copies instead.
        int flags = intent.getFlags();
        flags &= ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.setFlags(flags);

        // Only SEND and SEND_MULTIPLE streams are rewritten. Other actions keep their extras and
        // only lose the grant flags.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Uri localUri = copyStreamToLocal(sharedUri, intent.getStringExtra("fileName  "));
            // A share with no stream passes through unchanged, but a stream that was present and
            // could not be made local fails the whole share.
            if (sharedUri != null && localUri == null) {
                return false;
            }
            if (localUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, localUri);
                // When the file-name extra is empty, the local file's name is stored instead; for
                // example, a copy at .../cache/photo.jpg sets it to "photo.jpg".
                if (TextUtils.isEmpty(intent.getStringExtra("fileName  "))) {
                    intent.putExtra("fileName  ", new File(localUri.getPath()).getName());
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (sharedUris != null && !sharedUris.isEmpty()) {
                ArrayList<Uri> localUris = new ArrayList<>();
                // All or nothing: the first stream that fails aborts the share. Each stream is
                // named from its own last path segment, because the single file-name extra cannot
                // cover several files.
                for (Uri sharedUri : sharedUris) {
                    Uri localUri = copyStreamToLocal(sharedUri, null);
                    if (localUri == null) {
                        return false;
                    }
                    localUris.add(localUri);
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, localUris);
            }
        }

        return true;
    }

    private Uri copyStreamToLocal(Uri uri, String fileName) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // Uris without a scheme are treated like plain file paths.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            // File paths that resolve into the app's data directory are refused. Any other file
            // path is returned unchanged, without copying.
            if (path == null || isInsideAppData(new File(path))) {
                SLog.e("Teams-Log", TAG, "share stream rejected: " + uri);
                return null;
            }
            return uri;
        }
        File localFile = UriUtils.copyUri2Cache(this, uri, TextUtils.isEmpty(fileName) ? uri.getLastPathSegment() : fileName);
        if (localFile == null || !localFile.exists()) {
            SLog.e("Teams-Log", TAG, "copy share stream failed: " + uri);
            return null;
        }
        // Returned as a file uri, so the forwarded intent points at the local copy.
        return Uri.fromFile(localFile);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, so a path that only
     * reaches the data directory through them is still caught. Appending the separator stops a
     * sibling such as ".../data2" from matching the base ".../data".
     */
    private boolean isInsideAppData(File file) {
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside, so its stream is rejected.
            return true;
        }
    }

    //判断app 是否已启动
    private boolean isMainActivityRunning() {
        // getAppTasks lists only this app's tasks, and only each task's base activity is checked,
        // so a MainActivity that sits above another base activity does not count.
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = manager.getAppTasks();
        if (appTasks != null) {
            for (ActivityManager.AppTask task : appTasks) {
                Intent intent = task.getTaskInfo().baseIntent;
                ComponentName componentName = intent.getComponent();
                if (componentName != null && componentName.getClassName().equals(MainActivity.class.getName())) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }
}
