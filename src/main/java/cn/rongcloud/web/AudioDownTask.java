/*
 * Downloads an audio file from a remote URL into a per-URL folder under the app's external cache
 * and reports the local path through a callback. A non-empty cached file is returned at once
 * without a download. The single shared instance holds one Retrofit client and a cached thread
 * pool. A download is enqueued from a pool thread, and its body is streamed into a ".tmp" sibling
 * that is then renamed to the final name, so a partly written file never sits at the target path.
 * Private helpers can also copy a stream into the public Music folder, either as a plain file
 * announced to the media scanner or as a MediaStore entry, and can look up an existing MediaStore
 * entry by name and folder.
 */
package cn.rongcloud.web;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.RetrofitClientNoSSL;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.permissions.PermissionChecker;
import cn.rongcloud.web.image.down.IImageDownService;
import cn.rongcloud.web.image.down.ImageDownCallback;
import cn.rongcloud.web.image.down.PictureManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AudioDownTask {

    private static final String TAG = "AudioDownTask";

    /**
     * Sub-folder of the external cache directory; each URL gets its own folder beneath it.
     */
    private static final String AUDIO_CACHE_DIR = "audio";

    /**
     * Folder under the public Music directory, used both for direct file paths and for the
     * MediaStore relative path.
     */
    private static final String PUBLIC_AUDIO_DIR = "TeamsAudio";

    /**
     * Built once when the singleton is created, so it keeps the server address read at that
     * moment.
     */
    private final RetrofitClientNoSSL retrofitClient;

    /**
     * Each download submits one short task that only enqueues the Retrofit call; idle threads are
     * reused by the cached pool.
     */
    private ExecutorService executors;

    private AudioDownTask() {
        retrofitClient = new RetrofitClientNoSSL(ServerAddressManager.getInstance().getServerAddress().getRceServer());
        executors = Executors.newCachedThreadPool();
    }

    /**
     * The holder class is initialised on first access, which creates the instance lazily and only
     * once.
     */
    public static AudioDownTask getInstance() {
        return AudioDownTask.Holder.INSTANCE;
    }

    /**
     * The callback may be null; `imageName` and `suffix` only shape the file name. `onFail` is
     * reported at once for an empty URL or a cache folder that cannot be created. `onSuccess` is
     * reported at once, on the caller's thread, when a non-empty cached file already exists.
     * Otherwise the result arrives later from the Retrofit callback.
     */
    public void saveAudioRemoteUrlToLocalPathAsync(String imageRemoteUrl, String suffix, String imageName, ImageDownCallback<String> callback) {
        if (TextUtils.isEmpty(imageRemoteUrl)) {
            if (callback != null) {
                callback.onFail();
            }
            return;
        }
        final File cacheDir = new File(BaseApplication.application.getExternalCacheDir(), AUDIO_CACHE_DIR);
        if (!cacheDir.exists()) {
            boolean dirReady = cacheDir.mkdirs();
            if (!dirReady) {
                if (callback != null) {
                    callback.onFail();
                }
                return;
            }
        }
        final File targetFile = getAudioLocalFile(imageRemoteUrl, imageName, suffix);
        // A zero-length file counts as missing, so an empty leftover is downloaded again.
        if (targetFile.exists() && targetFile.length() > 0L) {
            if (callback != null) {
                callback.onSuccess(targetFile.getAbsolutePath());
            }
            return;
        }
        SLog.d("Teams-Log", TAG, "nativeShare saveAudioRemoteUrlToLocalPathAsync:" + imageRemoteUrl + " -> " + targetFile.getAbsolutePath(), true);

        final IImageDownService iFileService = retrofitClient.createService(IImageDownService.class);
        String replace = imageRemoteUrl.replace("http://", "https://");
        final String finalRemoteUrl = replace;
        executors.execute(new Runnable() {
            @Override
            public void run() {
                // `enqueue` returns immediately; the transfer and the callback below run outside
                // the pool thread.
                iFileService.downloadEmotionFile(finalRemoteUrl).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Log.d(TAG, "nativeShare onResponse: ");
                        if (response == null) {
                            Log.e(TAG, "nativeShare response == null");
                            if (callback != null) {
                                callback.onFail();
                            }
                            return;
                        }
                        Log.d(TAG, "nativeShare code=" + response.code() + ", success=" + response.isSuccessful() + ", message=" + response.message());
                        // For a non-2xx response the error body is read only for logging. A
                        // failure to read it still ends in `onFail`.
                        if (!response.isSuccessful()) {
                            try {
                                String errorBody = response.errorBody() == null ? "null" : response.errorBody().string();
                                Log.e(TAG, "nativeShare http fail body=" + errorBody);
                            } catch (Exception e) {
                                Log.e(TAG, "nativeShare read errorBody fail", e);
                            }
                            if (callback != null) {
                                callback.onFail();
                            }
                            return;
                        }
                        final ResponseBody responseBody = response.body();
                        if (responseBody == null) {
                            Log.d(TAG, "nativeShare onResponse:body == null ");
                            if (callback != null) {
                                callback.onFail();
                            }
                            return;
                        }
                        // The temp file sits in the target's own folder, so the final `renameTo`
                        // is a rename within one directory.
                        final File tempFile = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
                        // Try-with-resources closes the file, the stream and the body, even when
                        // reading or writing throws.
                        try (ResponseBody body = responseBody; InputStream is = body.byteStream(); FileOutputStream fos = new FileOutputStream(tempFile)) {
                            byte[] data = new byte[8192];
                            int len;
                            while ((len = is.read(data)) != -1) {
                                fos.write(data, 0, len);
                            }
                            fos.flush();
                            // `File.renameTo` behaves differently across platforms when the
                            // destination exists, so any earlier file is removed first.
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                            if (tempFile.renameTo(targetFile)) {
                                SLog.d("Teams-Log", TAG, "nativeShare saveAudioRemoteUrlToLocal success: " + targetFile.getPath());
                                if (callback != null) {
                                    callback.onSuccess(targetFile.getAbsolutePath());
                                }
                            } else {
                                tempFile.delete();
                                if (callback != null) {
                                    callback.onFail();
                                }
                            }
                        } catch (Exception e) {
                            // The partial temp file is removed so the next attempt starts clean.
                            tempFile.delete();
                            SLog.e("Teams-Log", TAG, "nativeShare saveAudioRemoteUrlToLocal exception: " + e.getMessage(), true);
                            if (callback != null) {
                                callback.onFail();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        SLog.e("Teams-Log", TAG, "nativeShare 5566头像预览大图 下载失败saveRemoteUrlToLocal fail ： " + t.getLocalizedMessage() + " 对应链接：" + finalRemoteUrl, true);
                        if (callback != null) {
                            callback.onFail();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds `<cache>/audio/<key of https URL>/<sanitised name>`. For example, `imageName` "my
     * song?.mp3" becomes "my song_.mp3" after the character filter and "my-song_.mp3" after the
     * space replacement. It keeps that name because it already contains a dot.
     */
    private File getAudioLocalFile(String imageRemoteUrl, String imageName, String suffix) {
        String remoteUrl = imageRemoteUrl.replace("http://", "https://");
        final File cacheDir = new File(BaseApplication.application.getExternalCacheDir(), AUDIO_CACHE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // The folder name is whatever `PictureManager.encrypt` returns for the normalised URL, so
        // identical URLs share a folder.
        String keyValue = PictureManager.encrypt(remoteUrl);
        final File imageDir = new File(cacheDir, keyValue);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        String safeName = TextUtils.isEmpty(imageName) ? "audio" : imageName;
        safeName = safeName.replaceAll("[\\\\/:*?\"<>|]", "_").replace(" ", "-");
        safeName = buildFinalFileName(safeName, suffix);
        return new File(imageDir, safeName);
    }

    /**
     * The extension defaults to "mp3" and gains a leading dot. It is appended only when the name
     * has no dot at all: ("voice", "aac") gives "voice.aac", (null name → "audio", null) gives
     * "audio.mp3", and ("v1.2", "mp3") stays "v1.2".
     */
    private String buildFinalFileName(String safeName, String suffix) {
        String ext = TextUtils.isEmpty(suffix) ? "mp3" : suffix;
        if (!ext.startsWith(".")) {
            ext = "." + ext;
        }
        if (safeName.toLowerCase().endsWith(ext.toLowerCase()) || safeName.contains(".")) {
            return safeName;
        }
        return safeName + ext;
    }

    /**
     * Resolves `Music/<PUBLIC_AUDIO_DIR>/<filenameFromUrl>/<imageName>` and creates the folder if
     * needed.
     */
    private File getAudioPublicFile(String filenameFromUrl, String imageName) {
        File musicRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File audioRoot = new File(musicRoot, PUBLIC_AUDIO_DIR);
        File targetDir = new File(audioRoot, filenameFromUrl);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        return new File(targetDir, imageName);
    }

    /**
     * Returns the absolute path, or "" when permission is missing, the stream is null, or any step
     * fails. The input stream is read to its end but not closed here.
     */
    private String saveStreamToPublicFile(InputStream inputStream, String filenameFromUrl, String imageName) {
        File tempFile = null;
        try {
            if (!PermissionChecker.checkSelfPermission(BaseApplication.application, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return "";
            }
            if (inputStream == null) {
                return "";
            }
            File targetFile = getAudioPublicFile(filenameFromUrl, imageName);
            File targetDir = targetFile.getParentFile();
            if (targetDir != null && !targetDir.exists() && !targetDir.mkdirs()) {
                return "";
            }
            // A stale temp file from an earlier attempt is removed before writing.
            tempFile = new File(targetDir, imageName + ".tmp");
            if (tempFile.exists()) {
                tempFile.delete();
            }
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                byte[] data = new byte[8192];
                int len;
                while ((len = inputStream.read(data)) != -1) {
                    fos.write(data, 0, len);
                }
                fos.flush();
            }
            if (targetFile.exists()) {
                targetFile.delete();
            }
            if (tempFile.renameTo(targetFile)) {
                // Tells the media scanner about the new file so media apps can list it; the MIME
                // type is chosen from the file name.
                MediaScannerConnection.scanFile(
                        BaseApplication.application,
                        new String[]{targetFile.getAbsolutePath()},
                        new String[]{getAudioMimeType(imageName)},
                        null
                );
                return targetFile.getAbsolutePath();
            }
            tempFile.delete();
            return "";
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "saveStreamToPublicFile fail", e);
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            return "";
        }
    }

    /**
     * Writes through `MediaStore` instead of a file path and returns the new content URI as a
     * string, or "" on failure. `RELATIVE_PATH` and `IS_PENDING` are columns of the scoped-storage
     * MediaStore. As in the file helper, the stream is left open.
     */
    private String saveStreamToPublicMediaStore(InputStream inputStream, String filenameFromUrl, String imageName) {
        ContentResolver resolver = BaseApplication.application.getContentResolver();
        if (inputStream == null) {
            return "";
        }
        Uri targetUri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getAudioMimeType(imageName));
            values.put(MediaStore.Audio.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + PUBLIC_AUDIO_DIR + "/" + filenameFromUrl);
            // Keep the entry hidden until the content has been fully written
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            targetUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (targetUri == null) {
                return "";
            }
            try (OutputStream os = resolver.openOutputStream(targetUri)) {
                if (os == null) {
                    // Removes the pending row just inserted so no empty entry is left behind.
                    resolver.delete(targetUri, null, null);
                    return "";
                }
                byte[] data = new byte[8192];
                int len;
                while ((len = inputStream.read(data)) != -1) {
                    os.write(data, 0, len);
                }
                os.flush();
            }
            ContentValues updateValues = new ContentValues();
            updateValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing `IS_PENDING` makes the finished entry visible to other apps.
            resolver.update(targetUri, updateValues, null, null);
            return targetUri.toString();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "saveStreamToPublicMediaStore fail", e);
            // The half-written row is removed. A failure of that delete is ignored, and "" is
            // still returned.
            if (targetUri != null) {
                try {
                    resolver.delete(targetUri, null, null);
                } catch (Exception ignored) {
                }
            }
            return "";
        }
    }

    private String findPublicAudioUri(String filenameFromUrl, String imageName) {
        // The trailing slash matches the form in which MediaStore stores `RELATIVE_PATH`; the
        // value written on insert has none.
        String relativePath = Environment.DIRECTORY_MUSIC + "/" + PUBLIC_AUDIO_DIR + "/" + filenameFromUrl + "/";
        try (Cursor cursor = BaseApplication.application.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{imageName, relativePath},
                null
        )) {
            // Only the first match is used. A failed query is swallowed, so "" means either not
            // found or failed.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Callers pass the file name here, and the match is on its lower-cased ending. For example,
     * "Clip.M4A" gives "audio/mp4", while ".mp3" or anything unrecognised falls back to
     * "audio/mpeg".
     */
    private String getAudioMimeType(String suffix) {
        String lowerSuffix = suffix == null ? "" : suffix.toLowerCase(Locale.US);
        if (lowerSuffix.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lowerSuffix.endsWith(".m4a")) {
            return "audio/mp4";
        }
        if (lowerSuffix.endsWith(".aac")) {
            return "audio/aac";
        }
        return "audio/mpeg";
    }

    private static class Holder {
        private static final AudioDownTask INSTANCE = new AudioDownTask();
    }
}
