/*
 * Drives taking or picking a photo through other apps and turning it into files for upload.
 * takePicture and selectPicture start external activities with the INTENT_TAKE and INTENT_SELECT
 * codes, and the caller must forward its onActivityResult here. A taken photo is sent to a crop
 * activity (INTENT_CROP), and a cropped one is shrunk into a thumbnail before the listener is
 * told. A picked one goes to the caller's own cropper or, in pin mode, straight to the listener.
 * uploadFileUri is the one shared file: built once by buildUri, written by the camera, then read
 * and overwritten by the crop, and reset only by setUploadFileUri or clearCropFile.
 */
package com.brivario.teamslib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.rongcloud.common.util.UriUtils;

import com.brivario.teamslib.R;

import io.rong.imkit.utils.RongUtils;
import io.rong.message.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 照片操作辅助类，封装对照片的拍照、选取，裁剪等功能。
 * 该类不能单独使用。使用时，先使用 {@link #PhotoUtils(OnPhotoResultListener)} 创建一个对象，
 * 再通过 {@link #selectPicture(Activity)} {@link #takePicture(Activity)} 打开拍照或选择界面，然后通过
 * {@link #onActivityResult(Activity, int, int, Intent)} 方法处理回调结果。
 */
public class PhotoUtils {

    /**
     * Second size bound passed with LARGE_PORTRAIT_SIZE when compressImageFromUri produces the
     * upload image.
     */
    private static int SMALL_PORTRATT_MIN_SIZE = 60;
    private final String tag = "PhotoUtils";
    /**
     * Default thumbnail width and height, matching the 150X150 suffix buildThumbName appends.
     */
    private final int SMALL_PORTRAIT_SIZE = 150;
    /**
     * Matches the crop output size and the 600X600 suffix of the shared photo file.
     */
    public static final int LARGE_PORTRAIT_SIZE = 600;
    /**
     * JPEG quality for thumbnails; compressImageFromUri uses 30 instead.
     */
    private static int COMPRESSED_QUALITY = 50;

    /**
     * Request codes passed to startActivityForResult; they must not collide with the caller's own
     * codes, because onActivityResult switches on them.
     */
    public static final int INTENT_CROP = 2;
    public static final int INTENT_TAKE = 3;
    public static final int INTENT_SELECT = 4;
    /**
     * Combined with the current time and hashed into a file name when no name is set; a null id
     * contributes the text "null".
     */
    private String targetId;
    private String uploadName;
    private OnPhotoResultListener onPhotoResultListener;
    /**
     * Shared camera-output, crop-input and crop-output file; null until buildUri first runs.
     */
    private Uri uploadFileUri;
    /**
     * Path of the last thumbnail written, returned by compressThumbUriWithSize even when a later
     * call writes nothing.
     */
    private Uri thumbUri;
    /**
     * When true, a picked image goes straight to onPhotoResult instead of the caller's own
     * cropper.
     */
    private boolean isPinSelect = false;//是否选择图片ping

    /**
     * 构造方法。
     *
     * @param onPhotoResultListener 使用 PhotoUtils 获取图片后的事件回调。
     */
    public PhotoUtils(OnPhotoResultListener onPhotoResultListener) {
        this.onPhotoResultListener = onPhotoResultListener;
    }

    /**
     * 设置图片 id，未设置名称时用于生成图片名称。
     *
     * @param targetId 图片 id。
     */
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * 设置生成图片名称时使用的字符串，如果不设置，默认为当前时间毫秒数 + id 的组合值的 md5。
     *
     * @param name 名称字符串
     */
    public void setName(String name) {
        this.uploadName = name;
    }

    public Uri getUploadFileUri() {
        return uploadFileUri;
    }

    /**
     * Setting this before takePicture makes the camera and crop write to the given Uri, since
     * buildUri returns it as is.
     */
    public void setUploadFileUri(Uri uploadFileUri) {
        this.uploadFileUri = uploadFileUri;
    }

    /**
     * 启动拍照，将拍摄的照片保存在指定位置。
     *
     * @param activity 要启动拍照的 Activity。
     */
    public void takePicture(Activity activity) {

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

            // buildUri caches its result, so this Uri and the one put in EXTRA_OUTPUT below are
            // the same object.
            Uri uri = buildUri(activity);
            List<ResolveInfo> resInfoList = activity.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Each app that can take the capture gets write access, since a FileProvider Uri is
            // otherwise closed to other apps.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, buildUri(activity));

            // With no camera app the call returns silently and the listener hears nothing.
            if (!isIntentAvailable(activity, intent))
                return;

            activity.startActivityForResult(intent, INTENT_TAKE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动照片选择。
     *
     * @param activity 要启动照片选择的 Activity。
     */
    public void selectPicture(Activity activity) {

        try {
            // 使用 Intent.ACTION_PICK 回出现选择 "文件管理" 或 "相册" 的列表
            // 使用 Intent.ACTION_GET_CONTENT 有可能在拍照后点 "确定" 崩溃。
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    null);

            // Limits the picker to images of any subtype; the chosen image comes back as the
            // result Intent's data.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, INTENT_SELECT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 构建照片的 URI 地址。
     *
     * @param context 上下文。
     * @return 用于存储图片的 URI。
     */
    private Uri buildUri(Activity context) {
        // Once built the Uri is reused, so every later camera, crop and result step touches the
        // same file.
        if (uploadFileUri != null) {
            return uploadFileUri;
        }
        // 设置照片存放路径

        String uri = TextUtils.isEmpty(uploadName) ? RongUtils.md5(String.valueOf(System.currentTimeMillis()) + targetId) : uploadName;
        // Example: named "avatar" gives avatar600X600.jpg in the cache directory; unnamed, the md5
        // of millis plus targetId precedes that suffix.
        String file_path = uri + "600X600.jpg";
        File uploadFile = new File(context.getCacheDir(), file_path);
        // The authority is the package name plus .FileProvider; getUriForFile fails unless a
        // provider with that authority covers the cache directory.
        uploadFileUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getApplicationContext().getPackageName() + ".FileProvider", uploadFile);

        return uploadFileUri;
    }

    /**
     * 构建缩略图的文件名。
     *
     * @param context 上下文。
     * @return 缩略图文件名。
     */
    private String buildThumbName(Activity context) {

        // Without a set name the md5 includes the current millis, so calls may yield different
        // names; with one, it is always that name plus 150X150.jpg.
        String uri = TextUtils.isEmpty(uploadName) ? RongUtils.md5(String.valueOf(System.currentTimeMillis()) + targetId) : uploadName;
        String file_path = uri + "150X150.jpg";

        return file_path;
    }

    /**
     * 判断 SDCard 是否存在。
     *
     * @return 有存储卡，则返回 true，否则返回 false。
     */
    public static boolean checkSDCard() {
        // Only the fully mounted state counts; read-only or absent storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 判断当前系统中是否存在可以启动的相机应用
     *
     * @param context 上下文
     * @param intent  相机启动参数
     * @return 存在返回 true，不存在返回 false
     */
    protected boolean isIntentAvailable(Activity context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity resolves the intent as a default action.
        return list.size() > 0;
    }

    /**
     * 裁剪指定的 URI 所对应的照片。
     *
     * @param activity 启动本方法的 Activity。
     * @param uri      要进行裁剪的照片的 uri。
     */
    private boolean corp(Activity activity, Uri uri) {
        // Asks a crop activity to cut a square, 1:1, 600 by 600 JPEG.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Lets the crop app read the source Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        // With return-data false the crop is written to EXTRA_OUTPUT rather than returned as a
        // bitmap in the result Intent.
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // Called only from onActivityResult with the same cached Uri, so the output equals the
        // input and the crop overwrites the photo in place.
        Uri cropUri = buildUri(activity);
        List<ResolveInfo> resInfoList = activity.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, cropUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        try {
            // Throws when no app handles the crop action; false then makes the caller report a
            // cancel.
            activity.startActivityForResult(intent, INTENT_CROP);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 使用 PhotoUtils 进行拍照、图片选择、图片剪切后，需要在 Activity 的 onActivityResult
     * 回调方法中，调用本方法激发 PhotoUtils 中的 onPhotoResult 事件的回调。
     *
     * @param activity           业务 Activity。
     * @param requestCode        请求码。
     * @param resultCode         结果码。
     * @param cropImagedataIntent 回调数据。
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent cropImagedataIntent) {

        // Without a listener results are dropped, so none of the flows below runs.
        if (onPhotoResultListener == null) {
            Log.e(tag, "onPhotoResultListener is not null");
            return;
        }

        switch (requestCode) {
            case INTENT_CROP:
                // Any result but OK ends the crop flow with no callback.
                if (resultCode == Activity.RESULT_OK) {
                    // 裁剪结果写入 uploadFileUri 对应的文件
                    String path = getPhotoPathFromContentUrl(activity, uploadFileUri);
                    // path comes from the crop output's display name under the cache directory,
                    // where buildUri placed it.
                    File file = new File(path);
                    // A missing file ends the flow with no callback.
                    if (!file.exists())
                        return;

                    // 生成缩略图
                    Uri uploadUri = compressThumbUri(activity, Uri.parse("file://" + path));
                    // The listener gets the 150 by 150 thumbnail Uri first and the full-size path,
                    // as a scheme-less Uri, second.
                    onPhotoResultListener.onPhotoResult(uploadUri, Uri.parse(path));
                }
                break;
            case INTENT_TAKE:

                // The result code is not checked here; whether the camera wrote the file decides
                // what follows.
                String photoPath = getPhotoPathFromContentUrl(activity.getApplicationContext(), buildUri(activity));
                File imgFile = new File(photoPath);
                // When the file exists the same Uri is sent to crop; if no crop screen starts, the
                // listener gets a cancel.
                if (imgFile.exists()) {
                    // 拍照完成后进入裁剪
                    if (!corp(activity, buildUri(activity))) {
                        onPhotoResultListener.onPhotoCancel();
                    }

                    return;
                }
                // No file means no callback at all.
                break;
            case INTENT_SELECT:
                // Pin mode passes the picked Uri on unchanged with a null second argument, and
                // ignores an empty result.
                if (isPinSelect()) {
                    if (cropImagedataIntent != null && cropImagedataIntent.getData() != null) {
                        Uri mImageCaptureUri = cropImagedataIntent.getData();//路径
                        onPhotoResultListener.onPhotoResult(mImageCaptureUri, null);
                    }
                } else {
                    // An empty result is reported as a cancel; otherwise the caller crops the
                    // image itself.
                    if (cropImagedataIntent == null || cropImagedataIntent.getData() == null) {
                        onPhotoResultListener.onPhotoCancel();
                        return;
                    }

                    Uri mImageCaptureUri = cropImagedataIntent.getData();//路径
                    if (onPhotoResultListener != null) {
                        onPhotoResultListener.onPhotoClipNative(activity, mImageCaptureUri);
                    }
                }
                break;
            default:
                break;
        }
    }

    public Uri compressThumbUri(Activity activity, Uri uri) {
        // Square thumbnail of SMALL_PORTRAIT_SIZE; see compressThumbUriWithSize for where it is
        // written.
        return compressThumbUriWithSize(activity, uri, SMALL_PORTRAIT_SIZE, SMALL_PORTRAIT_SIZE);
    }

    public Uri compressThumbUriWithSize(Activity activity, Uri uri, int width, int height) {

        // 获取到指定size大小的图片数据
        try {
            // Decodes the image bounded by width and height; a null bitmap skips writing and
            // leaves thumbUri as it was.
            Bitmap bmp = BitmapUtil.getThumbBitmap(activity, uri, width, height);

            if (bmp != null) {
                // 生成缩略图
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, COMPRESSED_QUALITY, bos);

                byte[] data = bos.toByteArray();
                bos.close();

                // Writes to app-specific external storage when it is mounted, otherwise to the
                // internal cache.
                String cacheFolder = checkSDCard() ? activity.getExternalFilesDir(null).getPath() : activity.getCacheDir().getPath();
                String filename = buildThumbName(activity);
                File mThumbFile = io.rong.common.FileUtils.byte2File(data, Uri.parse(cacheFolder).toString(), filename);
                // Stored as a bare file path, with no scheme.
                thumbUri = Uri.parse(mThumbFile.getPath());

                // 释放位图资源
                if (!bmp.isRecycled()) {
                    // Recycled once its bytes are written, since the bitmap is not used again.
                    bmp.recycle();
                }
            }
        } catch (IOException e) {
            // An I/O failure is printed and the older thumbUri, possibly null, is returned.
            e.printStackTrace();
        }

        return thumbUri;
    }

    /**
     * Like compressThumbUriWithSize but bounded by 600 and 60, compressed at quality 30 and
     * returned as a path; null when nothing decodes or anything fails.
     */
    public String compressImageFromUri(Activity activity, Uri uri) {
        String thumbPath = null;
        // 获取到指定size大小的图片数据
        try {
            Bitmap bmp = BitmapUtil.getThumbBitmap(activity, uri, LARGE_PORTRAIT_SIZE, SMALL_PORTRATT_MIN_SIZE);

            if (bmp != null) {
                // 生成上传使用的大图
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 30, bos);

                byte[] data = bos.toByteArray();
                bos.close();

                String cacheFolder = checkSDCard() ? activity.getExternalFilesDir(null).getPath() : activity.getCacheDir().getPath();
                String filename = buildThumbName(activity);
                File mThumbFile = io.rong.common.FileUtils.byte2File(data, Uri.parse(cacheFolder).toString(), filename);
                thumbPath = mThumbFile.getPath();

                // 释放位图资源
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbPath;
    }

    /**
     * 在进行图片裁剪后，删除临时缓存文件。该操作不可逆，调用本方法的地方，必须是确保要删除文件的地方。
     * 该方法清除由 PhotoUtils 生成的文件，不会对用户已有文件进行操作。
     *
     * @param uri 要删除的图片的 uri，通常为 onPhotoResult 回调方法中提供的 uri。
     * @return 成功清除，返回 true。
     */
    public boolean clearCropFile(Uri uri) {
        if (uri == null)
            return false;

        File f = new File(uri.getPath());
        if (f.exists()) {
            boolean deleted = f.delete();
            if (deleted)
                Log.i(tag, "Cached crop file cleared.");
            else
                Log.e(tag, "Failed to clear cached crop file.");

            // Clears whichever field holds this same Uri object (compared by reference), so a
            // later buildUri call creates a fresh one.
            if (uri == uploadFileUri)
                uploadFileUri = null;
            else if (uri == thumbUri)
                thumbUri = null;

            return deleted;
        } else {
            // A missing file still resets the matching field, but reports false.
            Log.w(tag, "Trying to clear cached crop file but it does not exist.");

            if (uri == uploadFileUri)
                uploadFileUri = null;
            else if (uri == thumbUri)
                thumbUri = null;

            return false;
        }
    }

    public OnPhotoResultListener getOnPhotoResultListener() {
        return onPhotoResultListener;
    }

    public void setOnPhotoResultListener(OnPhotoResultListener onPhotoResultListener) {
        this.onPhotoResultListener = onPhotoResultListener;
    }

    /**
     * Callbacks fired from onActivityResult: onPhotoResult after a crop (thumbnail, full path) or
     * a pin-mode pick (picked Uri, null); onPhotoCancel when a crop cannot start or a normal pick
     * returns nothing; onPhotoClipNative for a normal pick.
     */
    public interface OnPhotoResultListener {
        /**
         * 在该Activity默认的那几个事件发生的时候会激发的回调方法。
         *
         * @param data 完成事件后获得的照片的 URI，可以用来进行裁剪操作。
         */
        void onPhotoResult(Uri data, Uri normalUri);

        /**
         * 照片选择或拍照事件取消回调。
         */
        void onPhotoCancel();

        /**
         * 手动剪切图片(自己的实现)
         *
         * @param activity
         * @param mImageCaptureUri
         */
        void onPhotoClipNative(Activity activity, Uri mImageCaptureUri);
    }

    public boolean isPinSelect() {
        return isPinSelect;
    }

    public void setPinSelect(boolean pinSelect) {
        isPinSelect = pinSelect;
    }

    /**
     * 获得按旋转角度校正后的bitmap
     *
     * @param uri
     * @param context
     * @param width   输出的bitmap的宽度
     * @param height  输出的bitmap的高度
     * @return
     */
    public static Bitmap getRotateBitmap(Uri uri, Context context, int width, int height) {

        Bitmap myBitmap = null;
        // 根据Uri获得一个bitmap
        myBitmap = FileUtils.decodeBitmapFromFile(UriUtils.uriToFile(context, uri).getAbsolutePath(), width, height);
        // The bitmap is decoded at the requested size from the file behind the Uri, and the EXIF
        // angle is read from that same file.
        int rotate = getOrientation(context, uri);
        // 矩阵变换图片
        Matrix m = new Matrix();
        // Example: a 400 by 300 decode with a 90 degree tag becomes 300 by 400; an angle of 0
        // leaves the size unchanged.
        m.setRotate(rotate);
        // A failed decode returns null before any rotation.
        if (myBitmap == null) {
            return null;
        }
        try {
            myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        return myBitmap;
    }

    /**
     * 获得按旋转角度校正后的bitmap
     *
     * @param uri
     * @param context
     * @return
     */
    public static Bitmap getRotateBitmap(Uri uri, Context context) {
        // Uses the comm_dimen_size_60 dimension for both bounds, converted to pixels and truncated
        // to int.
        return getRotateBitmap(uri, context, (int)context.getResources().getDimension(R.dimen.comm_dimen_size_60), (int)context.getResources().getDimension(R.dimen.comm_dimen_size_60));
    }

    /**
     * @description 根据图片的uri获取旋转角度
     */
    public static int getOrientation(Context context, Uri path) {
        int result = 0;
        try {
            // EXIF is read from a file path, so the Uri must resolve to a file through UriUtils.
            String fp = UriUtils.uriToFile(context, path).getAbsolutePath();
            ExifInterface exif = new ExifInterface(fp);
            // A missing tag defaults to ORIENTATION_NORMAL. Mirrored and transposed values give the
            // rotation part of their tag (a horizontal flip gives 0); any failure gives 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    result = 270;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                    result = 0;
                    break;
                default:
                    result = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;


    }

    /**
     * Maps a Uri to a file directly in the cache directory: the name is the Uri's last path
     * segment, replaced by the DISPLAY_NAME column when the query returns one.
     */
    private String getPhotoPathFromContentUrl(Context context, Uri selectedVideoUri) {
        String uri = selectedVideoUri.toString();
        // Example: a Uri ending in /abc600X600.jpg gives <cache dir>/abc600X600.jpg if the query
        // yields no name.
        String path = uri.substring(uri.lastIndexOf("/") + 1);

        String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cursor = context.getApplicationContext().getContentResolver().query(selectedVideoUri, filePathColumn, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex >= 0) {
                    path = cursor.getString(columnIndex);
                }
            }
            // Closed whether or not a row was read.
            cursor.close();
        }
        // The file may not exist; both callers check before using it.
        File file = new File(context.getCacheDir(), path);

        return file.getAbsolutePath();
    }
}
