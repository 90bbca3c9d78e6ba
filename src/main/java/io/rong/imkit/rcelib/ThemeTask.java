/*
 * Lazily created singleton that uses the dispatcher's HTTP helper to transfer media files and
 * query app versions. An upload runs in two stages: getMediaToken fetches a token and server info,
 * then the file or content Uri is posted to the configured upload URL or to the token's server.
 * getUploadedUrl then turns the response body into the link handed to the caller. The update check
 * is posted to the dispatcher's work handler and targets the RceServer address read at call time.
 * The inherited taskDispatcher is checked at each entry; while it is null, most calls fail through
 * their callback instead of sending a request.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.AppVersionInfo;
import io.rong.imkit.model.MediaTokenInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.internal.HistoryVersionInfo;
import io.rong.imkit.rcelib.net.ProgressCallback;
import io.rong.imkit.utils.language.RongConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 单类主要包括以下功能模块：
 * 1.文件上传，下载
 * 2.获取RCE APP版本，官网下载地址。
 */
public class ThemeTask extends ITask {
    /**
     * Only this path is joined to a scheme and host by checkUpdateUrl; the other two constants are
     * passed to the HTTP helper as relative paths.
     */
    private static final String APP_VERSION_CHECK_UPDATE_PATH = "/rce-app/clientInstallPack/checkUpdate";
    private static final String APP_VERSION_ALL = "/appversion/all?platforms=android";
    private static final String USER_GET_MEDIA_TOKEN = "/user/get_image_token";

    /**
     * The single instance lives in SingleTonHolder, so it is created on the first getInstance
     * call, and JVM class initialisation makes that creation happen once.
     */
    private ThemeTask() {

    }

    public static ThemeTask getInstance() {
        return SingleTonHolder.sIns;
    }

    @Override
    public void onInit(Application application, TaskDispatcher dispatcher) {
        super.onInit(application, dispatcher);
        // The media server's maximum file size is read once, at init, and stored in
        // RongConfigurationManager for this context.
        RongConfigurationManager.getInstance().setFileMaxSize(context, FeatureConfigManager.getInstance().getMediaServerInfo().getMaxSize());
    }

    public void cancelRequest(String tag) {
        // Without a dispatcher there is nothing to cancel, so the call does nothing.
        if (null == taskDispatcher) return;
        taskDispatcher.getHttpClientHelper().cancelRequest(tag);
    }

    /**
     * 下载图片，文件
     */
    public void downloadFile(String url, String destFileDir, final PinResultCallBack resultCallBack) {
        // Adapts the helper's separate result and progress callbacks to one PinResultCallBack, and
        // the success data is dropped. resultCallBack is called without a null check, so it must
        // be non-null. The third argument is passed as null.
        taskDispatcher.getHttpClientHelper().downloadFile(url, destFileDir, null, new Callback() {
            @Override
            public void onSuccess(Object data) {
                resultCallBack.onSuccess();
            }

            @Override
            public void onFail(RceErrorCode errorInfo) {
                resultCallBack.onFail(errorInfo);
            }
        }, new ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                resultCallBack.onProgress(progress);
            }
        });
    }

    public void uploadFile(final File sourceFile, final SimpleResultCallback<String> callback) {
        // Defaults the media type to FILE_IMAGE's name, "image_jpeg".
        uploadFile(sourceFile, MediaType.FILE_IMAGE.getName(), callback);
    }

    public void uploadFile(final File sourceFile, final String mediaType, final SimpleResultCallback<String> callback) {
        // A null or missing file is thrown synchronously, before any network call, unlike every
        // later failure, which goes to the callback. The null test comes first so exists() is
        // never called on null.
        if (null == sourceFile || !sourceFile.exists()) {
            throw new IllegalArgumentException(sourceFile + " file does not exist");
        }
        // All upload work happens inside the token callback, so no file is sent until a token and
        // server are known.
        getMediaToken(new Callback<MediaTokenInfo>() {
            @Override
            public void onSuccess(final MediaTokenInfo mediaTokenInfo) {
                // Checked again because this callback runs later than the request that
                // getMediaToken started.
                if (null == taskDispatcher) {
                    if (null != callback) {
                        callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
                    }
                    return;
                }
                // A configured upload URL takes precedence. The server from the token is used only
                // when none is configured, and always over https.
                String uploadUrl = FeatureConfigManager.getInstance().getMediaServerInfo().getUploadUrls();
                if (TextUtils.isEmpty(uploadUrl)) {
                    uploadUrl = "https://" + mediaTokenInfo.getServer();
                }
                // Multipart fields: the token, the file name as the storage key, and the File
                // itself.
                Map<String, Object> uploadInfoMap = new HashMap<>();
                uploadInfoMap.put("token", mediaTokenInfo.getToken());
                uploadInfoMap.put("key", sourceFile.getName());
                uploadInfoMap.put("file", sourceFile);
                final String imageFilePath = sourceFile.getAbsolutePath();
                final String imageName = sourceFile.getName();
                // The helper gets the absolute path, the chosen URL, the field map, the media type
                // and a raw okhttp callback, plus a null final argument.
                taskDispatcher.getHttpClientHelper().uploadFile(imageFilePath, uploadUrl 
                        , uploadInfoMap, mediaType, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure (no response at all) maps to NETWORK_ERROR.
                        e.printStackTrace();
                        if (null != callback) {
                            callback.onFail(RceErrorCode.NETWORK_ERROR);
                        }
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status is closed right away to release the okhttp connection,
                        // then reported as UPLOAD_S3_ERROR.
                        if (!response.isSuccessful()) {
                            response.close();
                            if (null != callback) {
                                callback.onFail(RceErrorCode.UPLOAD_S3_ERROR);
                            }
                            return;
                        }
                        // string() reads the whole body and closes it, so the response needs no
                        // separate close on this path.
                        String uploadData = response.body().string();
                        // A configured download URL takes precedence. If none is configured, the
                        // token's domain is used over http.
                        String downloadUrl = FeatureConfigManager.getInstance().getMediaServerInfo().getDownloadUrls();
                        if (TextUtils.isEmpty(downloadUrl)) {
                            downloadUrl = "http://" + mediaTokenInfo.getDomain();
                        }
                        // Builds the link from the download base, the local file name and the
                        // server's JSON. See getUploadedUrl for how a private-cloud path wins over
                        // the file name.
                        String uploadedUrl = getUploadedUrl(downloadUrl,
                                imageName, uploadData);
                        if (null != callback)
                            callback.onSuccess(uploadedUrl);
                        SLog.d("Teams-Log", TAG, "uploaded: " + uploadedUrl);
                    }
                }, null);
            }

            @Override
            public void onFail(RceErrorCode errorInfo) {
                if (null != callback) {
                    callback.onFail(errorInfo);
                }
            }
        });
    }

    /**
     * 上传本地文件
     * @param context   上下问
     * @param sourceUri 文件Uri
     * @param mediaType 媒体类型
     * @param callback  回调
     */
    public void uploadFileFromUri(final Context context, final Uri sourceUri, final String mediaType, final SimpleResultCallback<String> callback) {
        // Unlike uploadFile, a null context or Uri is reported as UPLOAD_S3_ERROR through the
        // callback instead of being thrown.
        if (null == context || null == sourceUri) {
            if (null != callback) {
                callback.onFail(RceErrorCode.UPLOAD_S3_ERROR);
            }
            return;
        }
        // 验证 Uri 对应的文件是否存在
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The stream is opened only to prove that the Uri can be read, and it is closed at
            // once. The HTTP helper opens the Uri again for the real upload. A missing target
            // throws FileNotFoundException, an IOException, and is handled below.
            InputStream inputStream = contentResolver.openInputStream(sourceUri);
            if (inputStream == null) {
                if (null != callback) {
                    callback.onFail(RceErrorCode.UPLOAD_S3_ERROR);
                }
                return;
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.onFail(RceErrorCode.UPLOAD_S3_ERROR);
            }
            return;
        }
        // Same two-stage flow as uploadFile: token first, then the upload inside its callback.
        getMediaToken(new Callback<MediaTokenInfo>() {
            @Override
            public void onSuccess(final MediaTokenInfo mediaTokenInfo) {
                if (null == taskDispatcher) {
                    if (null != callback) {
                        callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
                    }
                    return;
                }
                // Same URL rule as uploadFile: the configured upload URL first, otherwise https
                // plus the token's server.
                String uploadUrl = FeatureConfigManager.getInstance().getMediaServerInfo().getUploadUrls();
                if (TextUtils.isEmpty(uploadUrl)) {
                    uploadUrl = "https://" + mediaTokenInfo.getServer();
                }
                // The resolved name serves both as the upload's name and as the link fallback in
                // getUploadedUrl.
                final String fileName = getFileName(context, sourceUri);
                // Here the token and file name are passed as separate arguments rather than in a
                // field map. The helper reads the content through the Uri and context.
                taskDispatcher.getHttpClientHelper().uploadFileFromUri(context, sourceUri, uploadUrl, mediaTokenInfo.getToken(), fileName, mediaType, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        if (null != callback) {
                            callback.onFail(RceErrorCode.NETWORK_ERROR);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            if (null != callback) {
                                callback.onFail(RceErrorCode.UPLOAD_S3_ERROR);
                            }
                            return;
                        }
                        String uploadData = response.body().string();
                        // Same download base rule as uploadFile: the configured URL, otherwise
                        // http plus the token's domain.
                        String downloadUrl = FeatureConfigManager.getInstance().getMediaServerInfo().getDownloadUrls();
                        if (TextUtils.isEmpty(downloadUrl)) {
                            downloadUrl = "http://" + mediaTokenInfo.getDomain();
                        }
                        Log.d(TAG, "发送文件onResponse:downloadUrl： "+downloadUrl+"  filename:"+fileName);
                        String uploadedUrl = getUploadedUrl(downloadUrl, fileName, uploadData);
                        if (null != callback)
                            callback.onSuccess(uploadedUrl);
                        SLog.d("Teams-Log", TAG, "发送文件uploaded: " + uploadedUrl);
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorInfo) {
                if (null != callback) {
                    callback.onFail(errorInfo);
                }
            }
        });
    }

    /**
     * 上传文件的枚举类型
     */
    private static enum MediaType {
        /**
         * Each constant pairs a numeric code with the string passed to the helper as the media
         * type. In this class only FILE_IMAGE's name is used, as the default in uploadFile.
         */
        FILE_IMAGE(1, "image_jpeg"),
        FILE_AUDIO(2, "audio_amr"),
        FILE_VIDEO(3, "video_3gpp"),
        FILE_TEXT_PLAIN(4, "text_plain");

        private int value;
        private String name;

        MediaType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return name;
        }

        /**
         * Looks up a constant by its numeric code. Unknown codes fall back to FILE_TEXT_PLAIN; for
         * example 3 gives FILE_VIDEO and 9 gives FILE_TEXT_PLAIN.
         */
        public static MediaType setValue(int value) {
            for (MediaType t : MediaType.values()) {
                if (value == t.getValue())
                    return t;
            }
            return FILE_TEXT_PLAIN;
        }
    }

    /**
     * 获取到要上传文件名
     */
    private String getFileName(Context context, Uri uri) {
        // The name is resolved in order: the provider's DISPLAY_NAME for content Uris, then the
        // Uri's last path segment, then "unknown_file". For example, a file Uri with path
        // /data/x/report.pdf skips the query and yields "report.pdf".
        String result = null;

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks
                    // the column, and the finally block still closes the cursor.
                    int columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    result = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Covers non-content schemes, an empty cursor, and a provider that returned a null name.
        if (result == null) {
            result = uri.getLastPathSegment();
        }

        // 如果仍然无法获取文件名，提供一个默认值
        return result != null ? result : "unknown_file";
    }

    /**
     * 获取上传文件的 token 和服务器信息
     */
    private void getMediaToken(final Callback<MediaTokenInfo> callback) {
        // Both upload entry points rely on this check as their first dispatcher test.
        if (null == taskDispatcher) {
            if (null != callback) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // A GET on the relative token path, parsed into MediaTokenInfo. Results are forwarded
        // without a null check on callback, which works because both callers in this class pass a
        // non-null instance.
        taskDispatcher.getHttpClientHelper().get(USER_GET_MEDIA_TOKEN, new Callback<MediaTokenInfo>() {
            @Override
            public void onSuccess(MediaTokenInfo data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFail(RceErrorCode errorInfo) {
                callback.onFail(errorInfo);
            }
        });
    }

    /**
     * 获取上传图片的地址
     */
    private String getUploadedUrl(String downloadUrl, String fileName, String picFile) {
        // Ensures exactly one separator before a path is appended. For example, a base ending in
        // "files" becomes "files/", and a base already ending in "/" is left as is.
        if (!"/".equals(downloadUrl.substring(downloadUrl.length() - 1))) {
            downloadUrl += "/";
        }
        String path = null;
        // Expects a body of the form {"rc_url":{"type":n,"path":p}}. With type 1, path is returned
        // as is. With any other type, a leading "/" is stripped and the path is appended to the
        // base; for example, type 0 with path "/a/b.jpg" gives base + "a/b.jpg".
        if (!TextUtils.isEmpty(picFile)) {
            try {
                JSONObject jsonObject = new JSONObject(picFile);
                JSONObject rcUrl = jsonObject.getJSONObject("rc_url");
                int type = rcUrl.getInt("type");
                path = rcUrl.getString("path");
                Log.d(TAG, "发送文件getUploadedUrl: domain:"+downloadUrl+"  filePath:"+fileName+"  path:"+path+" data:"+picFile);
                if (type != 1) {
                    if (!TextUtils.isEmpty(path) && path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    path = downloadUrl + path;
                }
            } catch (Exception e) {
                // Any parse failure, such as a body that is not JSON or lacks rc_url, type or
                // path, falls through to the file-name link.
                SLog.i("Teams-Log", TAG, "not private cloud : " + picFile);
                path = null;
            }
        }

        // Reached for an empty body or a failed parse: the link becomes base + local file name,
        // for example base + "photo.jpg".
        if (path == null) {
            path = downloadUrl + fileName;
        }
        return path;
    }

    @Override
    public void onLoginSuccess(String token, StaffInfo myInfo) {

    }

    /**
     * 获取RCE APP信息
     */
    public void getAppVersion(final int currentVersion, final SimpleResultCallback<AppVersionInfo> callback) {
        // The current version code is sent as versionCode.
        requestCheckUpdate(currentVersion, callback);
    }

    public void getAppVersion(final SimpleResultCallback<AppVersionInfo> callback) {
        // A null version means the versionCode parameter is left out of the request.
        requestCheckUpdate(null, callback);
    }

    private void requestCheckUpdate(final Integer currentVersion, final SimpleResultCallback<AppVersionInfo> callback) {
        if (null == taskDispatcher) {
            if (null != callback) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // Parameter building and the request are posted to the dispatcher's work handler, so the
        // callback fires after this method returns.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("packageType", Brand.installPackageType());
                paramsMap.put("platformType", "android");
                if (null != currentVersion) {
                    paramsMap.put("versionCode", String.valueOf(currentVersion));
                }
                // checkUpdateUrl() is evaluated inside run(), so it uses the server address
                // current when the work handler executes.
                taskDispatcher.getHttpClientHelper().get(checkUpdateUrl(), paramsMap, new Callback<AppVersionInfo>() {
                    @Override
                    public void onSuccess(AppVersionInfo data) {
                        // A successful response with no body is reported as NO_NEW_VERSION rather
                        // than as success.
                        if (null == data) {
                            callback.onFail(RceErrorCode.NO_NEW_VERSION);
                        } else {
                            callback.onSuccess(data);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorInfo) {
                        callback.onFail(errorInfo);
                    }
                });
            }
        });
    }

    /**
     * The scheme is the RceServer address's (https in every environment). The host is read at call time, so a server change takes effect on the next
     * check.
     */
    private static String checkUpdateUrl() {
        // Only the scheme is taken from the full RceServer address. The host comes from its own
        // getter, so any path on the RceServer address is not part of the result.
        return Uri.parse(ServerAddressManager.getInstance().getServerAddress().getRceServer()).getScheme()
                + "://" + ServerAddressManager.getInstance().getServerAddress().getRceServerHost() + APP_VERSION_CHECK_UPDATE_PATH;
    }

    /**
     * 获取RCE APP真实下载地址
     */
    public void getRealDownloadUrl(String url, Callback<String> callback) {
        // A missing dispatcher is reported as REDIRECT_URL_NONE here, not TASK_DISPATCHER_NULL as
        // elsewhere.
        if (null == taskDispatcher) {
            if (null != callback) {
                callback.onFail(RceErrorCode.REDIRECT_URL_NONE);
            }
            return;
        }
        taskDispatcher.getHttpClientHelper().getRealUpdateApkFileUrl(url, callback);
    }

    /**
     * 获取历史版本列表
     */
    public void getHistoryVersionList(final SimpleResultCallback<HistoryVersionInfo> callback) {
        if (null == taskDispatcher) {
            if (null != callback) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // APP_VERSION_ALL already carries platforms=android, so no parameter map is passed.
        taskDispatcher.getHttpClientHelper().get(APP_VERSION_ALL, new Callback<HistoryVersionInfo>() {
            @Override
            public void onSuccess(HistoryVersionInfo data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFail(RceErrorCode errorInfo) {
                callback.onFail(errorInfo);
            }
        });
    }

    /**
     * Holder class for the lazy singleton returned by getInstance.
     */
    private static class SingleTonHolder {
        private static ThemeTask sIns = new ThemeTask();
    }
}
