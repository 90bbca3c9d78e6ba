/*
 * Handles media upload and download, app version queries and request cancellation, all through the
 * dispatcher's HTTP helper. An upload first fetches a media token. It then posts the file to an
 * upload URL taken from the media server config or from the token. Finally it builds the public
 * file URL from the upload response with getUploadedUrl. Version lookups are relayed unchanged to
 * a SimpleResultCallback, two of them after a hop onto the dispatcher's work handler. onInit
 * applies the configured maximum file size to the IM configuration.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.AppVersionInfo;
import cn.rongcloud.rce.lib.model.MediaTokenInfo;
import cn.rongcloud.rce.lib.model.PinResultCallBack;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.internal.HistoryVersionInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.ProgressCallback;
import cn.rongcloud.rce.lib.net.RceErrorCode;

import io.rong.imkit.RongConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ThemeTask extends ITask {

    private static final String USER_GET_MEDIA_TOKEN = "/user/get_image_token";// 获取上传图片token
    /**
     * The %d is filled with the caller's version code using ASCII digits.
     */
    private static final String APP_VERSION = "/appversion?platform=android&version_code=%d";
    /**
     * Used when the caller has no version code to report.
     */
    private static final String APP_VERSION_NO_VERSION = "/appversion?platform=android";
    /**
     * Queried by getHistoryVersionList.
     */
    private static final String APP_VERSION_ALL = "/appversion/all?platforms=android";


    public static ThemeTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private ThemeTask() {
    }

    @Override
    public void onInit(Context context, TaskDispatcher dispatcher) {
        // The max size is read from FeatureConfigManager's media server info, so that info has to
        // be present when this task is initialized.
        super.onInit(context, dispatcher);
        // 配置文件传输大小
        RongConfigurationManager.getInstance()
            .setFileMaxSize(context, FeatureConfigManager.getInstance().getMediaServerInfo().getMaxSize());
    }

    /**
     * Passes the tag straight to the HTTP helper's cancelRequest.
     */
    public void cancelRequest(String tag) {
        taskDispatcher.getHttpClientHelper().cancelRequest(tag);
    }

    /**
     * PIN码缓存下载文件
     */
    public void downloadFile(String url, String destPath, final PinResultCallBack callBack) {
        // Adapts the helper's result and progress callbacks to the single PinResultCallBack.
        // callBack is dereferenced without a check, so it must not be null.
        taskDispatcher.getHttpClientHelper().downloadFile(url, destPath, null, new HttpClientHelper.Callback() {
            @Override
            public void onSuccess(Object o) {
                callBack.onSuccess();
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callBack.onFail(errorCode);
            }
        }, new ProgressCallback() {
            @Override
            public void onProgress(int precnet) {
                callBack.onProgress(precnet);
            }
        });
    }


    /**
     * 上传文件
     *
     * @param file     待上传文件
     * @param callback 上传结果回调
     */
    public void uploadFile(final File file, final SimpleResultCallback<String> callback) {
        // Uses FILE_IMAGE, so this overload sends the media type name image_jpeg.
        uploadFile(file, MediaType.FILE_IMAGE.getName(), callback);
    }

    /**
     * 上传文件
     *
     * @param localFile 待上传文件
     * @param mediaType 文件类型
     * @param callback  上传结果回调
     */
    public void uploadFile(final File localFile, final String mediaType, final SimpleResultCallback<String> callback) {
        // Rejects a null or missing file synchronously, before any token request, so the caller
        // gets an exception rather than a callback.
        if (localFile == null || !localFile.exists()) {
            throw new IllegalArgumentException(localFile + " file does not exist");
        }
        // The token comes first because its token, server and domain fields feed the upload
        // parameters and both URL fallbacks.
        getMediaToken(new HttpClientHelper.Callback<MediaTokenInfo>() {
            @Override
            public void onSuccess(final MediaTokenInfo mediaTokenInfo) {
                // A configured upload URL wins; otherwise the server named in the token is used
                // over https.
                String upLoadUrl = FeatureConfigManager.getInstance().getMediaServerInfo().getUploadUrls();
                if (TextUtils.isEmpty(upLoadUrl)) {
                    upLoadUrl = "https://" + mediaTokenInfo.getServer();
                }
                // The server-side key is the bare file name, which is also what getUploadedUrl
                // falls back to when the response has no usable path.
                Map<String, Object> params = new HashMap<>();
                params.put("token", mediaTokenInfo.getToken());
                params.put("key", localFile.getName());
                params.put("file", localFile);
                String path = localFile.getAbsolutePath();
                taskDispatcher.getHttpClientHelper().uploadFile(path, upLoadUrl, params,
                    mediaType, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Transport failures map to NETWORK_ERROR; callback may be null, so
                            // every delivery is guarded.
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFail(RceErrorCode.NETWORK_ERROR);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-success reply is closed here because its body is never read,
                            // and it is reported as UPLOAD_S3_ERROR.
                            if (!response.isSuccessful()) {
                                response.close();
                                if (callback != null) {
                                    callback.onFail(RceErrorCode.UPLOAD_S3_ERROR);
                                }
                                return;
                            }
                            final String responseString = response.body().string();
                            String downloadUrl = FeatureConfigManager.getInstance().getMediaServerInfo()
                                .getDownloadUrls();
                            // Falls back to plain http on the token's domain, so getUploadedUrl
                            // never receives an empty base from this caller.
                            if (TextUtils.isEmpty(downloadUrl)) {
                                downloadUrl = "http://" + mediaTokenInfo.getDomain();
                            }
                            String url = getUploadedUrl(downloadUrl, localFile.getName(), responseString);
                            if (callback != null) {
                                callback.onSuccess(url);
                            }
                            RceLog.d(TAG, "uploaded: " + url);
                        }
                    }, null);
            }

            // Token failures pass through with the helper's error code, and no upload is
            // attempted.
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    /**
     * 获取上传或下载媒体文件token
     *
     * @param callback 回调
     */
    private void getMediaToken(final HttpClientHelper.Callback<MediaTokenInfo> callback) {
        // A thin wrapper over a GET; callback is called without a null check, so it must be
        // non-null.
        taskDispatcher.getHttpClientHelper().get(USER_GET_MEDIA_TOKEN,
            new HttpClientHelper.Callback<MediaTokenInfo>() {
                @Override
                public void onSuccess(MediaTokenInfo data) {
                    callback.onSuccess(data);
                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                    callback.onFail(errorCode);
                }
            });
    }


    /**
     * Builds the public URL of an uploaded file, and base must be non-empty because its last
     * character is read. A trailing slash is added when missing. If the body is JSON whose rc_url
     * has type and path, a type-1 path is used as is and any other type is appended to the base.
     * Example: base B, name a.jpg, body {"rc_url":{"type":0,"path":"x/a.jpg"}} gives B/x/a.jpg;
     * with type 1 it gives x/a.jpg; body "ok" gives B/a.jpg.
     */
    private String getUploadedUrl(String baseUrl, String name, String body) {
        String last = baseUrl.substring(baseUrl.length() - 1);
        if (!"/".equals(last)) {
            baseUrl += "/";
        }
        // Null means no URL found yet; it stays null when path cannot be read.
        String url = null;
        if (!TextUtils.isEmpty(body)) {
            // 私有云返回 rc_url，type 为 1 时 path 即完整地址
            try {
                JSONObject bodyObj = new JSONObject(body);
                JSONObject urlObj = bodyObj.getJSONObject("rc_url");
                int type = urlObj.getInt("type");
                url = urlObj.getString("path");
                if (type != 1) {
                    url = baseUrl + url;
                }
            } catch (Exception e) {
                // Any JSON error, including a missing rc_url, type or path, lands here and leaves
                // url null for the file-name fallback below.
                RceLog.i(TAG, "not private cloud : " + body);
            }
        }
        if (url == null) {
            url = baseUrl + name;
        }
        return url;
    }

    /**
     * The request is built and sent from the dispatcher's work handler, not the caller's thread;
     * callback is invoked without a null check.
     */
    public void getAppVersion(final int version, final SimpleResultCallback<AppVersionInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Example: version 42 gives /appversion?platform=android&version_code=42.
                String url = String.format(Locale.US, APP_VERSION, version);
                taskDispatcher.getHttpClientHelper().get(url,
                    new HttpClientHelper.Callback<AppVersionInfo>() {
                        @Override
                        public void onSuccess(AppVersionInfo data) {
                            callback.onSuccess(data);
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            callback.onFail(errorCode);
                        }
                    });
            }
        });
    }

    /**
     * Same as the overload above, but sends no version code.
     */
    public void getAppVersion(final SimpleResultCallback<AppVersionInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                taskDispatcher.getHttpClientHelper().get(APP_VERSION_NO_VERSION,
                    new HttpClientHelper.Callback<AppVersionInfo>() {
                        @Override
                        public void onSuccess(AppVersionInfo data) {
                            callback.onSuccess(data);
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            callback.onFail(errorCode);
                        }
                    });
            }
        });
    }


    /**
     * Unlike the getAppVersion overloads, this request is issued directly from the calling thread,
     * with no hop to the work handler.
     */
    public void getHistoryVersionList(final SimpleResultCallback<HistoryVersionInfo> callback) {
        taskDispatcher.getHttpClientHelper().get(APP_VERSION_ALL,
            new HttpClientHelper.Callback<HistoryVersionInfo>() {
                @Override
                public void onSuccess(HistoryVersionInfo data) {
                    callback.onSuccess(data);
                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                    callback.onFail(errorCode);
                }
            });
    }


    /**
     * Holder idiom: the single ThemeTask is created during class initialization, the first time
     * getInstance touches this class.
     */
    private static class SingleTonHolder {
        private static ThemeTask sIns = new ThemeTask();
    }

    /**
     * Pairs a numeric media kind with the type name passed to the upload helper; uploadFile
     * selects FILE_IMAGE.
     */
    private enum MediaType {
        FILE_IMAGE(1, "image_jpeg"),
        FILE_AUDIO(2, "audio_amr"),
        FILE_VIDEO(3, "video_3gpp"),
        FILE_TEXT_PLAIN(4, "text_plain");

        /**
         * These initial values are overwritten by the constructor for every constant.
         */
        private int value = 1; // 1：image, 2：audio,3：video,4：text/plain
        private String name = "";

        private MediaType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Linear search over the constants: 2 yields FILE_AUDIO, while an unknown value such as 9
         * yields FILE_TEXT_PLAIN instead of null.
         */
        public static MediaType setValue(int value) {
            for (MediaType mediaType : values()) {
                if (value == mediaType.getValue()) {
                    return mediaType;
                }
            }
            return FILE_TEXT_PLAIN;
        }
    }

    /**
     * Does nothing at login; uploads fetch their media token on each call instead.
     */
    @Override
    public void onLoginSuccess(String token, StaffInfo info) {
    }
}
