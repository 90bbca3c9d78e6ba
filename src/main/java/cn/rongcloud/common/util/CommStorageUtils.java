/*
 * Copies media files and bitmaps into shared public storage, and works out folders for saving
 * images, videos and files. Each kind of media has two routes: on the legacy route it writes
 * straight into a public directory and asks the media scanner to index the new file; on the other
 * it inserts a MediaStore row and writes through a descriptor the content resolver opens for that
 * row. Image and video copies pick the route with isQMode, which is true on API level 29 exactly,
 * while bitmap and audio saves switch at API level 29 and above. Every byte copy goes through
 * copy, which closes both streams it is handed. Results come back as booleans for image, video and
 * bitmap saves, or as a path or content URI string for audio and saveBitMapToPublicDir, where the
 * empty string means failure.
 */
package cn.rongcloud.common.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.R;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.permissions.PermissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class CommStorageUtils {
    private static final String TAG = "CommStorageUtils";
    /**
     * Subfolder created under the public Pictures directory by the below-Q bitmap save.
     */
    private static final String APP_DIR_NAME = "TeamsImage_Markdown";
    /**
     * Subfolder used under the public Music directory by both audio routes, as a real directory
     * below Q and as the RELATIVE_PATH from Q on.
     */
    private static final String APP_AUDIO_DIR_NAME = "TeamsAudio";
    /**
     * Name prefix used only by the legacy image copy when no display name is given; the Q image
     * branch builds its own prefix.
     */
    private static final String IMAGE_PREFIX = "CO_Image_";
    private static final String VIDEO_PREFIX = "CO_Video_";
    private static final String AUDIO_PREFIX = "CO_Audio_";
    /**
     * Fallback extension for a video copy whose source name gives no suffix; AUDIO_SUFFIX plays
     * the same role for audio.
     */
    private static final String VIDEO_SUFFIX = ".mp4";
    private static final String AUDIO_SUFFIX = ".mp3";

    /**
     * The content-type strings saveMediaToPublicDir accepts; any other string makes it return
     * false.
     */
    public static class MediaType {
        public static final String IMAGE = "image";
        public static final String VIDEO = "video";
    }

    public static boolean isQMode(Context context) {

        // True only on API level 29 itself, so devices below and above that level both take the
        // direct-file branches of the image and video copy methods.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }

    public static boolean isBuildAndTargetForQ(Context context) {
        return CommLibStorageUtils.isBuildAndTargetForQ(context);
    }

    public static String getImageSavePath(Context context) {
        // The "image" folder name also makes getSavePath use the public Pictures root when no
        // custom save path is set.
        return getSavePath(
                context, "image", R.string.co_image_default_saved_path);
    }

    public static String getVideoSavePath(Context context) {
        return getSavePath(
                context, "video", R.string.co_video_default_saved_path);
    }

    public static String getFileSavePath(Context context) {
        return getSavePath(context, "file", R.string.co_file_default_saved_path);
    }

    /**
     * With a custom save path the result is that path plus envPath, e.g. "/x" and "image" give
     * "/x/image". Otherwise "image" maps to Pictures/image, "video" to Movies/video, and anything
     * else to a subfolder of the app's external files dir. A failed mkdirs is only logged in the
     * first case, and returns the bare root in the second.
     */
    public static String getSavePath(
            Context context, String envPath, int defaultFileSavedPath) {
        if (!CommSavePathUtils.isSavePathEmpty()) {

            String path = CommSavePathUtils.getSavePath();
            File file = new File(path, envPath);
            if (!file.exists()) {
                boolean isCreateSuccess = file.mkdirs();
                if (!isCreateSuccess) {
                    SLog.e("Teams-Log", TAG, "getSavePath mkdirs error path is  " + file.getAbsolutePath());
                }
            }
            return file.getAbsolutePath();
        } else {
            // Unmounted external storage makes the method fall back to the app's internal cache
            // directory.
            boolean isSdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            String defaultCachePath = context.getCacheDir().getPath();
            if (!isSdCardExist) {
                SLog.e("Teams-Log", TAG, "getSavePath error, sdcard does not exist.");
                return defaultCachePath;
            }
            // Default root for envPath values other than "image" and "video", such as "file"; the
            // two public roots below replace it.
            File rootDir = context.getExternalFilesDir(null);

            if ("image".equals(envPath)) {
                rootDir = Environment
                        .getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
            } else if ("video".equals(envPath)) {
                rootDir = Environment
                        .getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES);
            }
            File file = new File(rootDir, envPath);
            if (!file.exists()) {
                boolean isCreateSuccess = file.mkdirs();
                if (!isCreateSuccess) {
                    return rootDir.getPath();
                }
            }
            return file.getPath();
        }
    }

    /**
     * Returns false when the context or source file is missing, when the Movies directory can't be
     * made, or when either stream fails to open. Errors during the transfer itself are logged
     * inside copy and still end in true.
     */
    private static boolean copyVideoToPublicDir(
            Context pContext, File pOriFile, String fileDisplayNameWithSuffix) {
        if (pContext == null) {
            SLog.e("Teams-Log", TAG, "pContext is null");
            return false;
        }
        if (pOriFile == null || !pOriFile.exists()) {
            SLog.e("Teams-Log", TAG, "ori file is not exist");
            return false;
        }
        if (!isQMode(pContext)) {
            File appDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES);

            // The directory is made only when absent; a failed mkdirs aborts before any stream is
            // opened.
            if (appDir != null && !appDir.exists()) {
                boolean mkdirsFlag = appDir.mkdirs();
                if (!mkdirsFlag) {
                    SLog.e("Teams-Log", TAG,
                            "mkdir fail,dir path is " + appDir.getAbsolutePath());
                    return false;
                }
            }

            if (appDir == null) {
                SLog.e("Teams-Log", TAG, "dirFile is null");
                return false;
            }
            FileInputStream fileInputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                String displayName = VIDEO_PREFIX + System.currentTimeMillis();
                // With no display name given, the name is VIDEO_PREFIX plus the current millis,
                // with the source's suffix s as ".s", or ".mp4" when FileUtil.getSuffix returns
                // null.
                if (TextUtils.isEmpty(fileDisplayNameWithSuffix)) {
                    String oriFileSuffix = FileUtil.getSuffix(pOriFile.getName());
                    if (oriFileSuffix != null) {
                        fileDisplayNameWithSuffix = displayName + "." + oriFileSuffix;
                    } else {
                        fileDisplayNameWithSuffix = displayName + VIDEO_SUFFIX;
                    }
                }
                // toPlainFileName turns separators in a caller-supplied name into underscores, so
                // the target stays directly inside the Movies directory.
                String dir = (appDir.getPath()) + "/" + toPlainFileName(fileDisplayNameWithSuffix);
                fileInputStream = new FileInputStream(pOriFile);
                fileOutputStream = new FileOutputStream(dir);
                copy(fileInputStream, fileOutputStream);
                // The scan makes the copied file show up in the media library without waiting for
                // the system to find it.
                updatePhotoMedia(new File(dir));
            } catch (FileNotFoundException e) {
                SLog.e("Teams-Log", TAG, "copyVideoToPublicDir file not found", e);
                return false;
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        SLog.e("Teams-Log", TAG, "copyVideoToPublicDir: ", e);
                    }
                }

                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        SLog.e("Teams-Log", TAG, "copyVideoToPublicDir: ", e);
                    }
                }
            }
        } else {
            return copyVideoToPublicDirForQ(pContext, pOriFile, fileDisplayNameWithSuffix);
        }

        return true;
    }

    /**
     * 刷新媒体库
     */
    public static void updatePhotoMedia(File file) {
        if (file != null && file.exists()){
            MediaScannerConnection.scanFile(BaseApplication.application, new String[]{file.getAbsolutePath()},
                    null, null);
        }
    }

    /**
     * Uses the given display name or else the source file's own name, inserts a video row, then
     * writes the file's bytes through a descriptor opened in "w" mode on that row. True only when
     * opening the descriptor and closing it both succeed.
     */
    private static boolean copyVideoToPublicDirForQ(Context context, File pOriFile,
                                                    String fileDisplayNameWithSuffix) {
        if (pOriFile.exists() && pOriFile.isFile() && context != null) {
            String displayName = !TextUtils.isEmpty(fileDisplayNameWithSuffix) ? fileDisplayNameWithSuffix
                    : pOriFile.getName();
            Uri uri = insertVideoIntoMediaStore(context, displayName);
            // Path part of the content URI, handed to updatePhotoMedia afterwards; that method
            // scans only when a file exists at that path.
            String dir = uri != null ? uri.getPath() : "";
            ParcelFileDescriptor pfd;
            boolean result = false;
            try {
                pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                writeToPublicDir(pOriFile, pfd);
                pfd.close();
                result = true;
            } catch (IOException e) {
                SLog.e("Teams-Log", TAG, "copyVideoToPublicDir uri is not Found, uri is" + uri.toString());
            }
            updatePhotoMedia(new File(dir));
            return result;
        }
        SLog.e("Teams-Log", TAG, "file is not Found or context is null ");
        return false;
    }

    /**
     * Same flow as copyVideoToPublicDir, but for the Pictures directory, with the extension taken
     * from the decoded image MIME type instead of the file name.
     */
    private static boolean copyImageToPublicDir(Context pContext, File pOriFile,
                                                String fileDisplayName) {
        if (pContext == null) {
            SLog.e("Teams-Log", TAG, "pContext is null");
            return false;
        }
        if (pOriFile == null || !pOriFile.exists()) {
            SLog.e("Teams-Log", TAG, "ori file is not exist");
            return false;
        }
        if (!isQMode(pContext)) {
            File appDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);

            if (appDir != null && !appDir.exists()) {
                boolean mkdirsFlag = appDir.mkdirs();
                if (!mkdirsFlag) {
                    SLog.e("Teams-Log", TAG,
                            "mkdir fail,dir path is " + appDir.getAbsolutePath());
                    return false;
                }
            }

            if (appDir == null) {
                SLog.e("Teams-Log", TAG, "dirFile is null");
                return false;
            }
            FileInputStream fileInputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                String displayName = IMAGE_PREFIX + System.currentTimeMillis();
                if (TextUtils.isEmpty(fileDisplayName)) {
                    // A MIME type "image/png" yields suffix "png", giving IMAGE_PREFIX plus millis
                    // plus ".png"; if the file isn't a decodable image the name gets no extension.
                    String mimeType = getImgMimeType(pOriFile);
                    if (!TextUtils.isEmpty(mimeType)) {
                        int index = mimeType.lastIndexOf('/');
                        if (index != -1) {
                            String suffix = mimeType.substring(index + 1);
                            fileDisplayName = displayName + "." + suffix;
                        } else {
                            fileDisplayName = displayName;
                        }
                    } else {
                        fileDisplayName = displayName;
                    }
                }
                String dir = (appDir.getPath()) + "/" + toPlainFileName(fileDisplayName);
                fileInputStream = new FileInputStream(pOriFile);
                fileOutputStream = new FileOutputStream(dir);
                copy(fileInputStream, fileOutputStream);
                updatePhotoMedia(new File(dir));
            } catch (FileNotFoundException e) {
                SLog.e("Teams-Log", TAG, "copyImageToPublicDir file not found", e);
                return false;
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        SLog.e("Teams-Log", TAG, "copyImageToPublicDir: ", e);
                    }
                }

                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        SLog.e("Teams-Log", TAG, "copyImageToPublicDir: ", e);
                    }
                }
            }
        } else {
            // The MIME type is read even when a display name was given, because
            // insertImageIntoMediaStore stores it in the new row; it is null for undecodable
            // files.
            String mimeType = getImgMimeType(pOriFile);
            if (TextUtils.isEmpty(fileDisplayName)) {
                // A null MIME type is treated like one without a slash, so the generated name is
                // just "Rong_Image_" plus millis.
                int index = mimeType == null ? -1 : mimeType.lastIndexOf('/');
                String displayName = "Rong_Image_" + System.currentTimeMillis();

                if (index != -1) {
                    String suffix = mimeType.substring(index + 1);
                    fileDisplayName = displayName + "." + suffix;
                } else {
                    fileDisplayName = displayName;
                }
            }
            Uri uri = insertImageIntoMediaStore(pContext, fileDisplayName, mimeType);
            ParcelFileDescriptor pfd;
            try {
                // "w" opens the new row's content for writing; an IOException here or on close
                // returns false, but the inserted row is left in place.
                pfd = pContext.getContentResolver().openFileDescriptor(uri, "w");
                writeToPublicDir(pOriFile, pfd);
                pfd.close();
            } catch (IOException e) {
                SLog.e("Teams-Log", TAG, "copyImageToPublicDir uri is not Found, uri is" + uri.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the display name, the current time as DATE_TAKEN and the given MIME type, which may
     * be null, and returns whatever ContentResolver.insert returns, null included.
     */
    public static Uri insertImageIntoMediaStore(Context context, String displayName,
                                                String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);
    }

    /**
     * MIME type is always "video/mp4", whatever the source file's real format.
     */
    public static Uri insertVideoIntoMediaStore(Context context, String displayName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                values);
    }

    /**
     * Copies the source file into the file descriptor held by pPfd. A missing source is logged and
     * swallowed, so the caller can't tell from this method whether bytes were written; callers
     * still close pPfd themselves afterwards.
     */
    public static void writeToPublicDir(File pOriFile, ParcelFileDescriptor pPfd) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(pOriFile);
            fileOutputStream = new FileOutputStream(pPfd.getFileDescriptor());
            copy(fileInputStream, fileOutputStream);
        } catch (FileNotFoundException e) {
            SLog.e("Teams-Log", TAG, "writeToPublicDir file is not found file path is " + pOriFile.getAbsolutePath());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    SLog.e("Teams-Log", TAG, "writeToPublicDir: ", e);
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    SLog.e("Teams-Log", TAG, "writeToPublicDir: ", e);
                }
            }
        }
    }

    /**
     * Opposite direction of writeToPublicDir: copies what the descriptor reads into a file.
     * Failing to open output throws to the caller, while transfer errors are swallowed by copy.
     */
    public static void read(ParcelFileDescriptor pfd, File output) throws IOException {
        FileInputStream inStream = new FileInputStream(pfd.getFileDescriptor());
        try {
            FileOutputStream os = new FileOutputStream(output);
            try {
                copy(inStream, os);
            } finally {
                os.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * Sends the whole input channel to the output in one transferTo call from position 0, then
     * closes both streams and their channels. Callers must not reuse either stream afterwards; the
     * close calls in their finally blocks run on streams already closed here.
     */
    public static void copy(FileInputStream fileInputStream,
                            FileOutputStream fileOutputStream) {
        // A null stream, as when a caller's constructor threw, makes this a no-op that leaves the
        // other stream open.
        if (fileInputStream == null || fileOutputStream == null) {
            return;
        }
        FileChannel in = null;
        FileChannel out = null;
        try {
            in = fileInputStream.getChannel();
            out = fileOutputStream.getChannel();
            in.transferTo(0, in.size(), out);
        } catch (IOException e) {
            SLog.e("Teams-Log", TAG, "copy method error", e);
        } finally {
            try {
                fileInputStream.close();
                if (in != null) {
                    in.close();
                }
                fileOutputStream.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                SLog.e("Teams-Log", TAG, "copy method error", e);
            }
        }
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the header, so no pixel memory is
     * allocated. outMimeType is left null when the file can't be decoded; a JPEG gives
     * "image/jpeg".
     */
    public static String getImgMimeType(File pFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pFile.getPath(), options);

        return options.outMimeType;
    }

    /**
     * Code 0 means images, 1 video, 2 audio; any other code gives null. The id becomes the last
     * path segment, e.g. "42" appended to the images external content URI.
     */
    public Uri getContentUri(int pMediaType, String pId) {
        switch (pMediaType) {
            case 0:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                        .appendPath(String.valueOf(pId)).build();
            case 1:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                        .appendPath(String.valueOf(pId)).build();
            case 2:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon()
                        .appendPath(String.valueOf(pId)).build();
            default:
                return null;
        }
    }

    /**
     * Opens the URI read-only and wraps the parcel descriptor in an AutoCloseInputStream, so
     * closing the returned stream also closes the descriptor. A FileNotFoundException is logged
     * and returns null.
     */
    public InputStream getFileInputStreamWithUri(Context pContext, Uri pUri) {
        ContentResolver rsl = pContext.getContentResolver();
        try {
            AssetFileDescriptor fd = rsl.openAssetFileDescriptor(pUri, "r");
            ParcelFileDescriptor pfd = fd.getParcelFileDescriptor();
            if (pfd != null) {
                return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
            }
        } catch (FileNotFoundException e) {
            SLog.e("Teams-Log", TAG, "getFileInputStreamWithUri: ", e);
        }
        return null;
    }

    /**
     * 保存图片
     */
    public static boolean savePicToPublicDir(Context pContext, String path) {
        // 生成文件名和路径
        ContentValues values = new ContentValues();
        // The display name is just the current millis with no extension; the MIME type and
        // RELATIVE_PATH place the row as a JPEG under Pictures.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + "");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        // 在媒体库中插入新的图片
        ContentResolver resolver = pContext.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            // 将缓存文件内容写入输出流
            try (InputStream inputStream = new FileInputStream(path); OutputStream outputStream = resolver.openOutputStream(uri)) {
                // Copies in 1024-byte chunks until read returns -1, the end of the stream.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                // 通知媒体库更新
                MediaScannerConnection.scanFile(pContext, new String[]{uri.toString()},
                        new String[]{"image/jpeg"}, null);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(R.string.comm_text_save_failure);
                return false;
            }
        }
        return false;
    }

    public static boolean savePicBitMapToPublicDir(Context context, Bitmap bitmap) {
        if (context == null) {
            Log.e("ImageSaveUtils", "Context cannot be null");
            return false;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            ToastUtil.showToast(R.string.comm_text_image_invalid_or_recycled);
            return false;
        }
        // Switches on API level 29 and above, unlike isQMode, so devices above Q use MediaStore
        // here while image and video copies on those devices take the direct-file route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveOnAndroidQAndAbove(context, bitmap);
        } else {
            return saveOnAndroidBelowQ(context, bitmap);
        }
    }

    // Android Q+ 使用MediaStore保存
    private static boolean saveOnAndroidQAndAbove(Context context, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, generateFileName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri != null) {
            boolean success = false;
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                if (outputStream != null) {
                    success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    if (success) {
                        MediaScannerConnection.scanFile(context, new String[]{uri.toString()},
                                new String[]{"image/jpeg"}, null);
                    }
                } else {
                    ToastUtil.showToast("无法打开输出流");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(R.string.comm_text_save_failure);
            }
            // 如果保存失败，删除已插入的MediaStore条目
            if (!success) {
                resolver.delete(uri, null, null);
                return false;
            }
            return success;
        }
        return false;
    }

    // 按当前时间生成文件名
    private static String generateFileName() {
        // Names have second precision, "IMG_" plus a yyyyMMdd_HHmmss stamp plus ".jpg", so two
        // saves in the same second produce the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        return "IMG_" + sdf.format(new Date()) + ".jpg";
    }

    // Android Q 以下直接写入公共图片目录
    private static boolean saveOnAndroidBelowQ(Context context, Bitmap bitmap) {
        // 检查存储权限
        if (!PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ToastUtil.showToast("没有存储权限，请设置存储权限后进行存储");
            return false;
        }
        // 验证存储状态
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ToastUtil.showToast("外部存储不可用");
            return false;
        }
        // 准备保存路径
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File appDir = new File(picturesDir, APP_DIR_NAME);
        if (!appDir.exists() && !appDir.mkdirs()) {
            ToastUtil.showToast("无法创建保存目录");
            return false;
        }

        String fileName = generateFileName();
        File imageFile = new File(appDir, fileName);

        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            // A false compress result returns without a toast and without deleting the file
            // created when the stream was opened.
            if (!compressed) {
                return false;
            }
            // 通知媒体库
            MediaScannerConnection.scanFile(context,
                    new String[]{imageFile.getAbsolutePath()},
                    new String[]{"image/jpeg"},
                    null);
            return true;
        } catch (IOException e) {
            ToastUtil.showToast("保存失败: " + e.getMessage());
            // 清理失败的文件
            if (imageFile.exists() && !imageFile.delete()) {
                Log.w("ImageSaveUtils", "Failed to delete failed file: " + imageFile.getAbsolutePath());
            }
            return false;
        }
    }

    /**
     * Same MediaStore insert as savePicToPublicDir, but writes a quality-100 JPEG from the bitmap
     * and returns the content URI string, or "" on failure. Only a false compress result deletes
     * the inserted row; exceptions leave it.
     */
    public static String saveBitMapToPublicDir(Context pContext, Bitmap bitmap) {
        // 生成文件名和路径
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + "");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        // 在媒体库中插入新的图片
        ContentResolver resolver = pContext.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            // 将图片写入输出流
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                    resolver.delete(uri, null, null);
                    return "";
                }
                // 通知媒体库更新
                MediaScannerConnection.scanFile(pContext, new String[]{uri.toString()},
                        new String[]{"image/jpeg"}, null);
                return uri.toString();
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast("保存失败");
                return "";
            }
        }
        return "";
    }

    /**
     * Passes a null display name, so the copy methods generate one.
     */
    public static boolean saveMediaToPublicDir(Context pContext, File pOriFile,
                                               String contentType) {
        return saveMediaToPublicDir(pContext, pOriFile, contentType, null);
    }

    public static boolean saveMediaToPublicDir(Context pContext, File pOriFile,
                                               String contentType, String fileDisplayName) {
        boolean result;
        // "image" goes to copyImageToPublicDir and "video" to copyVideoToPublicDir; the match is
        // exact and case-sensitive.
        if (MediaType.IMAGE.equals(contentType)) {
            result = copyImageToPublicDir(pContext, pOriFile, fileDisplayName);
        }else if(MediaType.VIDEO.equals(contentType)){
            result = copyVideoToPublicDir(pContext, pOriFile, fileDisplayName);
        }else{
            SLog.i("Teams-Log",TAG,"type is error");
            return false;
        }
        return result;
    }

    /**
     * Bytes the system can allocate on the volume that holds the app's internal files dir, which
     * may count space it could free by clearing caches. Returns -1 below API 26 or when the lookup
     * throws.
     */
    public static long getStorageAvailableBytes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StorageManager storageManager = BaseApplication.application.getSystemService(StorageManager.class);
            try {
                UUID appSpecificInternalDirUuid = storageManager.getUuidForPath(BaseApplication.application.getFilesDir());
                long availableBytes = storageManager.getAllocatableBytes(appSpecificInternalDirUuid);
                // Logged in whole megabytes by integer division, e.g. 5368709120 bytes logs as
                // 5120MB.
                SLog.i("Teams-Log", TAG, "可用空间：" + availableBytes / 1024 / 1024 + "MB");
                return availableBytes;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static String saveAudioToPublicDir(Context pContext, String sourcePath) {
        return saveAudioToPublicDir(pContext, sourcePath, null);
    }

    /**
     * Returns the absolute path of the copy below Q or the content URI string from Q on, and "" on
     * any failure. A null context, empty path, missing path, directory or zero-length file is
     * rejected before either route runs.
     */
    public static String saveAudioToPublicDir(Context pContext, String sourcePath,
                                              String fileDisplayNameWithSuffix) {
        if (pContext == null || TextUtils.isEmpty(sourcePath)) {
            return "";
        }
        File oriFile = new File(sourcePath);
        if (!oriFile.exists() || !oriFile.isFile() || oriFile.length() <= 0) {
            SLog.e("Teams-Log", TAG, "audio file not exist: " + sourcePath);
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return copyAudioToPublicDirForQ(pContext, oriFile, fileDisplayNameWithSuffix);
        } else {
            return copyAudioToPublicDirBelowQ(pContext, oriFile, fileDisplayNameWithSuffix);
        }
    }

    private static String copyAudioToPublicDirBelowQ(Context pContext, File pOriFile,
                                                     String fileDisplayNameWithSuffix) {
        // Checks permission first, since this route writes straight into the public Music
        // directory.
        if (!PermissionChecker.checkSelfPermission(pContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ToastUtil.showToast("没有存储权限，请设置存储权限后进行存储");
            return "";
        }
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File appDir = new File(musicDir, APP_AUDIO_DIR_NAME);
        // A failed mkdirs returns "" with no toast or log.
        if (!appDir.exists() && !appDir.mkdirs()) {
            return "";
        }
        String target = buildAudioFileName(pOriFile, fileDisplayNameWithSuffix);
        File targetFile = new File(appDir, target);
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(pOriFile);
            fileOutputStream = new FileOutputStream(targetFile);
            copy(fileInputStream, fileOutputStream);
            // updatePhotoMedia scans any file type; here it indexes the audio copy.
            updatePhotoMedia(targetFile);
            return targetFile.getAbsolutePath();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "copyAudioToPublicDirBelowQ fail", e);
            return "";
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String copyAudioToPublicDirForQ(Context pContext, File pOriFile,
                                                   String fileDisplayNameWithSuffix) {
        // The MIME type is chosen from the built name's extension, so a caller-supplied name
        // decides the type.
        String displayName = buildAudioFileName(pOriFile, fileDisplayNameWithSuffix);
        String mimeType = getAudioMimeType(displayName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + APP_AUDIO_DIR_NAME);
        // IS_PENDING 1 keeps the new item hidden from other apps until the update below sets it to
        // 0 after the bytes are written.
        values.put(MediaStore.Audio.Media.IS_PENDING, 1);
        ContentResolver resolver = pContext.getContentResolver();
        Uri itemUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (itemUri == null) {
            return "";
        }
        try {
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(itemUri, "w");
            if (pfd == null) {
                // A null descriptor, or any exception below, deletes the pending row so no empty
                // entry is left behind.
                resolver.delete(itemUri, null, null);
                return "";
            }
            writeToPublicDir(pOriFile, pfd);
            pfd.close();
            ContentValues doneValues = new ContentValues();
            doneValues.put(MediaStore.Audio.Media.IS_PENDING, 0);
            resolver.update(itemUri, doneValues, null, null);
            return itemUri.toString();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "copyAudioToPublicDirForQ fail", e);
            resolver.delete(itemUri, null, null);
            return "";
        }
    }

    /**
     * A given name has \ / : * ? " < > | each replaced by "_", e.g. "a:b?.mp3" becomes "a_b_.mp3".
     * Otherwise AUDIO_PREFIX plus millis gets the source's suffix, or ".mp3" when
     * FileUtil.getSuffix returns null or an empty string.
     */
    private static String buildAudioFileName(File pOriFile, String fileDisplayNameWithSuffix) {
        if (!TextUtils.isEmpty(fileDisplayNameWithSuffix)) {
            return fileDisplayNameWithSuffix.replaceAll("[\\\\/:*?\"<>|]", "_");
        }
        String displayName = AUDIO_PREFIX + System.currentTimeMillis();
        String oriFileSuffix = FileUtil.getSuffix(pOriFile.getName());
        if (!TextUtils.isEmpty(oriFileSuffix)) {
            return displayName + "." + oriFileSuffix;
        }
        return displayName + AUDIO_SUFFIX;
    }

    /**
     * Only slashes and backslashes are replaced, e.g. "a/b.jpg" becomes "a_b.jpg"; the names "."
     * and ".." become "_" and "__", so the result can't point at a directory.
     */
    private static String toPlainFileName(String fileName) {
        String name = fileName.replaceAll("[\\\\/]", "_");
        if (".".equals(name) || "..".equals(name)) {
            return name.replace('.', '_');
        }
        return name;
    }

    private static String getAudioMimeType(String fileName) {
        // Matching is case-insensitive with Locale.US, so "Voice.M4A" gives "audio/mp4"; a null
        // name or any unlisted extension gives "audio/mpeg".
        String lowerName = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        if (lowerName.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lowerName.endsWith(".m4a")) {
            return "audio/mp4";
        }
        if (lowerName.endsWith(".aac")) {
            return "audio/aac";
        }
        if (lowerName.endsWith(".amr")) {
            return "audio/amr";
        }
        return "audio/mpeg";
    }

    /**
     * An empty or null MIME type is stored as "audio/mpeg". From Q on the row is placed under
     * Music/TeamsAudio and marked pending, so it stays hidden until the caller sets IS_PENDING
     * back to 0 after writing, as copyAudioToPublicDirForQ does.
     */
    public static Uri insertAudioIntoMediaStore(Context context, String displayName,
                                                String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Audio.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Audio.Media.MIME_TYPE,
                TextUtils.isEmpty(mimeType) ? "audio/mpeg" : mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + APP_AUDIO_DIR_NAME);
            values.put(MediaStore.Audio.Media.IS_PENDING, 1);
        }
        return context.getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

}
