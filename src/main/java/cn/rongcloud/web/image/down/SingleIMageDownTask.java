package cn.rongcloud.web.image.down;

import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.RetrofitClientNoSSL;
import cn.rongcloud.common.util.log.SLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SingleIMageDownTask {

    private static final String TAG = "SingleIMageDownTask";

    /**
     * Holder idiom: the JVM initializes instance only when getInstance first touches ViewHolder,
     * and class initialization is thread-safe, so only one instance is built.
     */
    public static class ViewHolder {
        private static final SingleIMageDownTask instance = new SingleIMageDownTask();
    }

    private final RetrofitClientNoSSL retrofitClient;

    private ExecutorService executors;

    private SingleIMageDownTask() {
        // The server address is read once, when the singleton is built; the client keeps that base
        // URL for the life of the process.
        this.retrofitClient = new RetrofitClientNoSSL(ServerAddressManager.getInstance().getServerAddress().getRceServer());
        // The cached pool reuses idle threads and grows as needed; each task only enqueues an
        // asynchronous call, so pool threads finish quickly.
        this.executors = Executors.newCachedThreadPool();
    }

    public static SingleIMageDownTask getInstance() {
        return ViewHolder.instance;
    }

    public void saveRemoteUrlToLocalPathAsync(String remoteUrl, ImageDownCallback<String> callback) {
        //判断是否是本地文件路径
        String localFilePath = BaseApplication.application.getFilesDir() + File.separator + "avatar";
        // localFilePath appears only in this log; images are actually saved to the emotion folder
        // chosen by PictureManager.
        SLog.d("Teams-Log",TAG, "saveRemoteUrlToLocalPathAsync头像下载:"
                + remoteUrl + "  localFilePath:" + localFilePath, true);
        if (remoteUrl.startsWith("file://")) {
            SLog.d("Teams-Log",TAG, "saveRemoteUrlToLocalPathAsync头像下载file://:",true);
            String localFile =remoteUrl.replace("file://","");
            File file =new File(localFile);
            if (!file.exists()) {
                SLog.d("Teams-Log",TAG, "saveRemoteUrlToLocalPathAsync头像下载file://对应文件不存在",true);
                if (callback != null) {
                    callback.onFail();
                }
            } else {
                if (callback != null) {
                    callback.onSuccess(file.getPath());
                }
            }
        } else {
            IImageDownService iFileService = retrofitClient.createService(IImageDownService.class);
            // Forcing https before deriving the cache file means the http and https forms of one
            // URL share a single cache entry.
            String finalRemoteUrl = remoteUrl.replace("http://", "https://");
            File localFile = PictureManager.getLocalEmotionFile(finalRemoteUrl);
            // Any existing file counts as a cache hit; the catch below deletes partial writes so a
            // failed download is retried next time.
            if (!localFile.exists()) {
                executors.execute(new Runnable() {
                    @Override
                    public void run() {
                        iFileService.downloadEmotionFile(finalRemoteUrl).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response != null) {
                                    // Body and stream are closed automatically; a null body makes
                                    // byteStream throw, which lands in the catch and reports
                                    // onFail.
                                    try (ResponseBody body = response.body();
                                         InputStream is = body.byteStream()) {
                                        // createNewFile does nothing if the file exists;
                                        // FileOutputStream truncates it either way.
                                        localFile.createNewFile();
                                        try (FileOutputStream fos = new FileOutputStream(localFile)) {
                                            byte[] buf = new byte[1024];
                                            int ch = -1;
                                            while ((ch = is.read(buf)) != -1) {
                                                fos.write(buf, 0, ch);
                                            }
                                            is.close();
                                            fos.close();
                                        }
                                        SLog.d("Teams-Log",TAG, "saveRemoteUrlToLocal success ： " + localFile.getPath());
                                        if (callback != null) {
                                            callback.onSuccess(localFile.getPath());
                                        }
                                    } catch (Exception e) {
                                        // Removing the partial file keeps the existence check
                                        // above from serving it as a finished image.
                                        if (localFile.exists()) {
                                            localFile.delete();
                                        }
                                        if (callback != null) {
                                            callback.onFail();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                SLog.e("Teams-Log",TAG, "5566头像预览大图 下载失败saveRemoteUrlToLocal fail ： " + t.getLocalizedMessage() + " 对应链接：" + finalRemoteUrl,true);
                                if (callback != null) {
                                    callback.onFail();
                                }
                            }
                        });
                    }
                });
            } else {
                if (callback != null) {
                    callback.onSuccess(localFile.getPath());
                }
            }
        }
    }

    /**
     * 保存语音文件到外部缓存目录下的 audio 目录
     */
    public void saveAudioRemoteUrlToLocalPathAsync(String remoteUrl, String defaultName, String finalFileName, ImageDownCallback<String> callback) {
        // A null or empty URL fails at once, touching neither disk nor network.
        if (TextUtils.isEmpty(remoteUrl)) {
            if (callback != null) callback.onFail();
            return;
        }

        File dir = new File(BaseApplication.application.getExternalCacheDir(), "audio");
        if (!dir.exists()) {
            // The temporary file must live in this folder, so a failed mkdirs aborts before any
            // download.
            boolean ok = dir.mkdirs();
            if (!ok) {
                if (callback != null) callback.onFail();
                return;
            }
        }

        // defaultName supplies only the extension, not the name: "amr" gives the MD5 hex of the
        // https URL followed by .amr.
        File localFile = getAudioLocalFile(remoteUrl, defaultName);
        // 已存在且非空则直接回调成功，空文件则重新下载
        if (localFile.exists() && localFile.length() > 0) {
            if (callback != null) callback.onSuccess(localFile.getAbsolutePath());
            return;
        }

        SLog.d("Teams-Log", TAG, "saveAudioRemoteUrlToLocalPathAsync:" + remoteUrl + " -> " + localFile.getAbsolutePath(), true);
        IImageDownService iFileService = retrofitClient.createService(IImageDownService.class);
        String finalRemoteUrl = remoteUrl.replace("http://", "https://");

        executors.execute(() -> {
            iFileService.downloadEmotionFile(finalRemoteUrl).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A null or non-2xx response reports onFail without writing anything.
                    if (response == null || !response.isSuccessful()) {
                        if (callback != null) callback.onFail();
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        if (callback != null) callback.onFail();
                        return;
                    }
                    // 使用临时文件确保一致性
                    File tmpFile = new File(dir, finalFileName + ".tmp");
                    // body is bound again as a resource so try-with-resources closes it together
                    // with the input stream and the output file.
                    try (ResponseBody responseBody = body; InputStream is = responseBody.byteStream(); FileOutputStream fos = new FileOutputStream(tmpFile)) {
                        byte[] buf = new byte[8 * 1024];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();
                        // rename to final
                        if (localFile.exists()) {
                            // 先删除旧的
                            localFile.delete();
                        }
                        boolean renamed = tmpFile.renameTo(localFile);
                        // If the rename fails, the temporary file is removed and the caller gets
                        // onFail, so no half-finished file remains under the final name.
                        if (!renamed) {
                            tmpFile.delete();
                            if (callback != null) callback.onFail();
                            return;
                        }
                        SLog.d("Teams-Log", TAG, "saveAudioRemoteUrlToLocal success: " + localFile.getPath());
                        if (callback != null) callback.onSuccess(localFile.getAbsolutePath());
                    } catch (Exception e) {
                        // Any read or write error deletes the temporary file, leaving localFile
                        // untouched by this attempt.
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                        SLog.e("Teams-Log", TAG, "saveAudioRemoteUrlToLocal exception: " + e.getMessage(), true);
                        if (callback != null) callback.onFail();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    SLog.e("Teams-Log", TAG, "5566头像预览大图 下载失败saveRemoteUrlToLocal fail ： " + t.getLocalizedMessage() + " 对应链接：" + finalRemoteUrl, true);
                    if (callback != null) callback.onFail();
                }
            });
        });
    }

    /**
     * Returns the URL's last path segment when it contains a dot, so ".../v/voice.amr" gives
     * "voice.amr". Otherwise it returns "audio_" plus the current milliseconds plus ".mp3".
     */
    private String guessFileName(String url) {
        try {
            Uri uri = Uri.parse(url);
            String last = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(last) && last.contains(".")) {
                return last;
            }
        } catch (Exception ignored) {
        }
        return "audio_" + System.currentTimeMillis() + ".mp3";
    }

    private File getAudioLocalFile(String remoteUrl, String defaultName) {
        // Applies the same http-to-https rewrite as the download, so the cache check and the
        // written file resolve to the same name.
        String key = PictureManager.encrypt(remoteUrl.replace("http://", "https://"));
        String parentPath = BaseApplication.application.getExternalCacheDir() + File.separator + "audio";
        File parent = new File(parentPath);
        if (!parent.exists()) parent.mkdirs();
        String ext;
        // A null or empty defaultName falls back to .mp3. Otherwise a dot is prepended, so passing
        // ".amr" would produce "..amr".
        if (!TextUtils.isEmpty(defaultName)) {
            ext = "." + defaultName;
        } else {
            ext = ".mp3";
        }
        return new File(parent, key + ext);
    }
}
