/*
 * Shares a file from the web bridge through the system share chooser. nativeShare runs on a worker
 * thread and gets the file in one of two ways: when an audio URL is given, the file is downloaded
 * to a local path; otherwise the base64 payload is decoded and written to the external cache dir
 * as fileName.fileNameType. Both paths post a what == 1 message to the main-looper handler, which
 * builds an ACTION_SEND intent with a FileProvider URI and then calls the callback's onSuccess.
 * init must run first, because the listener it stores supplies the host activity for the loading
 * indicator and the chooser. Failures call onFail with JSAPI_EXECUTE_FAIL.
 */
package com.brivario.microapplication.sdk.plugin.biz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.FileUtil;
import cn.rongcloud.web.AudioDownTask;
import cn.rongcloud.web.image.down.ImageDownCallback;

import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.BaseBridgeWebActivity;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class SharePlugin implements ISharePlugin {

    /**
     * Set by init and null until then; while it is null the handler drops every message and the
     * loading helpers do nothing.
     */
    private OnWebViewControlListener listener;
    private IPluginCallback mPluginCallback;
    /**
     * Bound to the main looper so the chooser is started on the UI thread. Messages with what == 1
     * carry "filePath", "fileName" and "fileNameAndType", and the plugin callback in obj.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages can arrive after the page has closed, so a missing listener or a finishing
            // host activity drops the share silently and the callback is never invoked.
            if (listener == null) {
                return;
            }
            Activity activity = listener.getHostActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                String filePath = bundle.getString("filePath");
                String fileName = bundle.getString("fileName");
                String fileNameAndType = bundle.getString("fileNameAndType");
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The MIME type is looked up from the name.extension string built by nativeShare;
                // when that string is empty the type is empty too.
                String mime = !TextUtils.isEmpty(fileNameAndType) ? FileUtil.getMimeTypeByFileType(fileNameAndType) : "";
                if (!TextUtils.isEmpty(filePath)) {
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // getUriForFile only serves files under the paths configured for the authority
                    // packageName + ".FileProvider"; a file outside them makes it throw.
                    Uri uri = FileProvider.getUriForFile(listener.getHostActivity(), listener.getHostActivity().getPackageName() + ".FileProvider", new File(filePath));
                    Log.d(IPlugin.TAG, "nativeShare handleMessage: " + uri.toString());
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                shareIntent.putExtra("fileName  ", fileName);
                shareIntent.setType(mime);
                listener.getHostActivity().startActivity(Intent.createChooser(shareIntent, "分享"));
                // onSuccess(true) means the chooser was started, not that the user picked a
                // target.
                if (msg.obj != null) {
                    ((IPluginCallback) msg.obj).onSuccess(true);
                }
            }
        }
    };

    @Override
    public void nativeShare(String base64, String fileNameType, String fileName, String audioDownloadUrl, IPluginCallback iPluginCallback) {
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                // An audio URL takes precedence: base64 is ignored whenever audioDownloadUrl is
                // non-empty.
                if (!TextUtils.isEmpty(audioDownloadUrl)) {
                    // This runs on the worker thread; safeShowLoading posts the indicator to the
                    // UI thread.
                    safeShowLoading(listener);
                    // The download is asynchronous. Both callbacks hide the loading indicator
                    // before reporting, so it is cleared on success and on failure alike.
                    AudioDownTask.getInstance().saveAudioRemoteUrlToLocalPathAsync(audioDownloadUrl, fileNameType, fileName, new ImageDownCallback<String>() {
                        @Override
                        public void onSuccess(String filePath) {
                            Log.d(IPlugin.TAG, "nativeShare onSuccess: filePath:" + filePath);
                            safeHideLoading(listener);
                            // A success with an empty path is still treated as a failure.
                            if (TextUtils.isEmpty(filePath)) {
                                if (iPluginCallback != null) {
                                    iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                                }
                                return;
                            }
                            Message message = Message.obtain();
                            message.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putString("filePath", filePath);
                            bundle.putString("fileNameAndType", fileName + "." + fileNameType);
                            bundle.putString("fileName", fileName);
                            message.setData(bundle);
                            message.obj = iPluginCallback;
                            if (handler != null) {
                                handler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onFail() {
                            safeHideLoading(listener);
                            if (iPluginCallback != null) {
                                iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                            }
                        }
                    });
                    // Returns at once; the result comes later through the download callback.
                    return;
                }
                if (TextUtils.isEmpty(base64)) {
                    if (iPluginCallback != null) {
                        iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                    }
                    return;
                }
                // Android's Base64.decode throws IllegalArgumentException on malformed input, and
                // that is reported through the plugin callback.
                byte[] decodeBytes;
                try {
                    decodeBytes = Base64.decode(base64, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    if (iPluginCallback != null) {
                        iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                    }
                    return;
                }
                // getExternalCacheDir can return null when external storage is unavailable;
                // isInsideDir then compares against the canonical path of the current directory.
                File externalDir = BaseApplication.getContext().getExternalCacheDir();
                // fileName and fileNameType come from the page, so a name like "../x" with type
                // "bin" resolves to x.bin in the parent of the cache dir, and the check below
                // rejects it.
                File file = new File(externalDir, fileName + "." + fileNameType);
                if (!isInsideDir(externalDir, file)) {
                    if (iPluginCallback != null) {
                        iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                    }
                    return;
                }
                FileOutputStream fos = null;
                // Write failures are reported through the plugin callback.
                try {
                    fos = new FileOutputStream(file);
                    fos.write(decodeBytes);
                    fos.flush();
                } catch (FileNotFoundException e) {
                    if (iPluginCallback != null) {
                        iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                    }
                    return;
                } catch (IOException e) {
                    if (iPluginCallback != null) {
                        iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                    }
                    return;
                } finally {
                    // Closing in finally releases the stream on every path; a failure on close is
                    // ignored because the bytes were already flushed or the error was already
                    // reported.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // Same message layout as the download branch, so handleMessage treats both sources
                // alike.
                Message message = Message.obtain();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("filePath", file.getAbsolutePath());
                bundle.putString("fileNameAndType", fileName + "." + fileNameType);
                bundle.putString("fileName", fileName);
                message.setData(bundle);
                message.obj = iPluginCallback;
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public SharePlugin init(JSBridgeWebView webView) {
        // The listener is captured once; a plugin reused on another web view needs init again.
        listener = webView.getWebControlListener();
        return this;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Callable from any thread: on the main thread the indicator is shown directly, otherwise it
     * is posted with runOnUiThread. It does nothing unless the host is a live
     * BaseBridgeWebActivity.
     */
    public static void safeShowLoading(OnWebViewControlListener listener) {
        BaseBridgeWebActivity activity = getAliveBridgeActivity(listener);
        if (activity == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            activity.showLoading();
        } else {
            Objects.requireNonNull(activity);
            activity.runOnUiThread(activity::showLoading);
        }
    }

    /**
     * Counterpart of safeShowLoading for cancelLoading, with the same thread and host checks.
     */
    public static void safeHideLoading(OnWebViewControlListener listener) {
        BaseBridgeWebActivity activity = getAliveBridgeActivity(listener);
        if (activity == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            activity.cancelLoading();
        } else {
            Objects.requireNonNull(activity);
            activity.runOnUiThread(activity::cancelLoading);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. Appending the separator stops a sibling such as /cache2/a from matching a base of
     * /cache. The directory itself never matches, since its canonical path lacks the trailing
     * separator. An IOException during canonicalisation counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the host only when it is a BaseBridgeWebActivity that is neither finishing nor
     * destroyed; otherwise returns null.
     */
    private static BaseBridgeWebActivity getAliveBridgeActivity(OnWebViewControlListener listener) {
        if (listener == null) {
            return null;
        }
        Activity activity = listener.getHostActivity();
        if (!(activity instanceof BaseBridgeWebActivity)) {
            return null;
        }
        BaseBridgeWebActivity bridgeActivity = (BaseBridgeWebActivity) activity;
        if (bridgeActivity.isFinishing() || bridgeActivity.isDestroyed()) {
            return null;
        }
        return bridgeActivity;
    }
}
