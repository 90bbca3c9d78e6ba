/*
 * Runs as a background job that adds one chat message, passed in the intent extra
 * "moment_message", to the user's favorites. Image messages first go through compressPicture,
 * which sets the content's base64 thumbnail and writes a thumbnail file into a per-user folder.
 * That folder comes from obtainMediaFileSavedUri and shortMD5. Text messages skip that step, and
 * any other content type is ignored. Both paths then render the favorite info from the message and
 * call FavoritesTask.addSingleFavorite. The callback shows a success or failure toast through a
 * main-looper handler. Work must be queued through enqueueWork, which supplies the fixed job ID.
 */
package com.brivario.teams.favorites.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;

import io.rong.common.FileUtils;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.internal.InternalFavoritesListInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;

public class FavoritesService extends JobIntentService {
    
    private static final String IMAGE_THUMBNAIL_PATH = "/image/thumbnail/";
    // 压缩图片文件大小
    private static final int MAX_FILE_LENGTH = 1024 * 20;
    /**
     * JobIntentService needs every piece of work queued to this service class to use the same job
     * ID, so all callers share this one constant.
     */
    private static final int UNIQUE_JOB_ID = 20180801;

    /**
     * Longest-side limit for thumbnails. An image with either side above 240 pixels takes the
     * scaled-thumbnail branch. The value is also passed as the target size to
     * BitmapUtil.getThumbBitmap, with the minimum size below.
     */
    private static int THUMB_COMPRESSED_SIZE = 240;
    private static int THUMB_COMPRESSED_MIN_SIZE = 100;
    /**
     * JPEG quality used in both scaled branches. The GIF/WebP branch re-encodes at 100 instead.
     */
    private static int THUMB_COMPRESSED_QUALITY = 30;

    /**
     * Entry point for callers. Wraps JobIntentService.enqueueWork with this class and its job ID.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FavoritesService.class, UNIQUE_JOB_ID, work);
    }

    // 压缩图片
    private void compressPicture(Message message, ImageMessage imageMessage) {
        File picFile;
        Bitmap originalBitmap;

        byte[] bytes;
        try {
            // Drops the first eight characters of the local-path URI string to get a plain file
            // path. The code therefore assumes a scheme prefix of exactly that length. It reads
            // the path from message's content, which in onHandleWork is the same object as
            // imageMessage.
            String oldFileRealPathPath = ((ImageMessage) message.getContent()).getLocalPath().toString().substring(8);
            // Resolves the per-user folder, e.g. <filesDir>/<22-char hash>. Both the thumbnail
            // write and the new thumbnail URI are built from it.
            Uri uri = obtainMediaFileSavedUri();
            // The name comes from the message's sent time. Favoriting the same message twice
            // writes to the same file and replaces it.
            String fileName = message.getSentTime() + ".jpg";
            String path = uri.toString() + IMAGE_THUMBNAIL_PATH;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only decode: it fills outWidth, outHeight and outMimeType without loading
            // pixels. If the file can't be decoded, outWidth stays -1 and outMimeType stays null.
            // The MIME equals check then throws, and the catch leaves the content unchanged.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(oldFileRealPathPath, opts);
            //先判断图片格式 gif/webp
            String outMimeType = opts.outMimeType;

            // A 1080×720 photo lands here because 1080 > 240. GIF and WebP land here too when
            // large, since the MIME type is checked only in the branches below. This branch
            // decodes from the content's thumbnail URI, not the original file.
            if (opts.outWidth > THUMB_COMPRESSED_SIZE || opts.outHeight > THUMB_COMPRESSED_SIZE) {
                //大图默认将图片压缩并转化为jpg的二进制
                originalBitmap = BitmapUtil.getThumbBitmap(this, imageMessage.getThumUri(), THUMB_COMPRESSED_SIZE, THUMB_COMPRESSED_MIN_SIZE);

                // If getThumbBitmap returns null, nothing on the message changes and the favorite
                // is still saved unchanged.
                if (originalBitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    originalBitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESSED_QUALITY, baos);
                    bytes = baos.toByteArray();
                    // Base64 is set before the file is written. If byte2File throws, the content
                    // keeps the new base64 but still has its old thumbnail URI.
                    imageMessage.setBase64(Base64.encodeToString(bytes, Base64.NO_WRAP));
                    baos.close();
                    //把bitmap写到本地文件
                    FileUtils.byte2File(bytes, path, fileName);
                    //缩略图为固定路径原图地址，重新指向新地址
                    imageMessage.setThumUri(Uri.parse("file://" + uri.toString() + IMAGE_THUMBNAIL_PATH + fileName));

                    if (!originalBitmap.isRecycled()) originalBitmap.recycle();
                }
            } else if (!outMimeType.equals("image/gif") && !outMimeType.equals("image/webp")) {
                picFile = new File(oldFileRealPathPath);
                // Only files over 20480 bytes are re-encoded. For example, a 200×150 image of 30
                // KB is re-encoded, while one of 15 KB is copied as-is.
                if (FileUtils.getFileSize(picFile) > MAX_FILE_LENGTH) {

                    // Uses the longer side as the target size so the dimensions stay as they are,
                    // e.g. 200×150 gives 200. Only the JPEG quality drops.
                    int orignalSize = opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight;
                    originalBitmap = BitmapUtil.getThumbBitmap(this, imageMessage.getThumUri(), orignalSize, THUMB_COMPRESSED_MIN_SIZE);


                    if (originalBitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        originalBitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESSED_QUALITY, baos);
                        byte[] byteArray = baos.toByteArray();

                        imageMessage.setBase64(Base64.encodeToString(byteArray, Base64.NO_WRAP));
                        baos.close();
                        FileUtils.byte2File(byteArray, path, fileName);
                        imageMessage.setThumUri(Uri.parse("file://" + uri.toString() + IMAGE_THUMBNAIL_PATH + fileName));
                        if (!originalBitmap.isRecycled()) {
                            originalBitmap.recycle();
                        }
                    }

                } else {
                    // Small enough to keep: the raw file bytes become the base64, and the file is
                    // copied unchanged into the thumbnail folder.
                    bytes = FileUtils.file2byte(picFile);
                    if (bytes != null) {
                        imageMessage.setBase64(Base64.encodeToString(bytes, Base64.NO_WRAP));
                        String copyPath = uri.toString() + IMAGE_THUMBNAIL_PATH;
                        File copyFile = FileUtils.copyFile(picFile, copyPath, fileName);
                        // If the copy fails, the method returns with base64 already set but the
                        // thumbnail URI left pointing at the old location.
                        if (copyFile == null) {
                            return;
                        }
                        imageMessage.setThumUri(Uri.parse("file://" + copyPath + fileName));
                    }
                }
            } else {
                // A small GIF or WebP is fully decoded from the original file and re-encoded as a
                // JPEG at quality 100. The stored thumbnail is therefore a still image.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                originalBitmap = BitmapFactory.decodeFile(oldFileRealPathPath, options);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                bytes = baos.toByteArray();
                baos.close();

                if (bytes != null) {
                    imageMessage.setBase64(Base64.encodeToString(bytes, Base64.NO_WRAP));
                    FileUtils.byte2File(bytes, path, fileName);
                    imageMessage.setThumUri(Uri.parse("file://" + uri.toString() + IMAGE_THUMBNAIL_PATH + fileName));
                }

                if (!originalBitmap.isRecycled()) originalBitmap.recycle();

            }

        } catch (Exception e) {
            // Every failure is swallowed here. onHandleWork still adds the favorite with whatever
            // content state was reached.
            e.printStackTrace();
        }

    }

    /**
     * Builds a short, path-safe ID from the concatenated inputs. The 16-byte MD5 gives 24 Base64
     * characters; the two "=" pad characters are stripped, leaving 22. "+" and "/" become "-" and
     * "_". Inputs are joined with no separator, so ("ab","c") and ("a","bc") give the same result.
     * On any exception it returns "".
     */
    public static String shortMD5(String... input) {
        String base64 = "";
        try {
            StringBuilder id = new StringBuilder();
            for (String str : input) {
                id.append(str);
            }
            MessageDigest e = MessageDigest.getInstance("MD5");
            e.update(id.toString().getBytes());
            byte[] digest = e.digest();
            base64 = new String(Base64.encode(digest, Base64.NO_WRAP)).replace("=", "").replace("+", "-").replace("/", "_").replace("\n", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return base64;
    }

    /**
     * Folder is <app filesDir>/<shortMD5(app key, user id)>, so each account on each app key has
     * its own folder. The Uri wraps a plain path with no scheme.
     */
    public Uri obtainMediaFileSavedUri() {
        String userId = shortMD5(CacheTask.getInstance().getCacheAppkey(), CacheTask.getInstance().getUserId());
        return Uri.parse(getApplication().getFilesDir().getAbsolutePath() + File.separator + userId);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Reads the parcelled message that the enqueuing caller put under this key.
        Message message = intent.getParcelableExtra("moment_message");

        //添加收藏
        FavoritesTask favoritesTask = FavoritesTask.getInstance();
        if (message.getContent() instanceof TextMessage) {
            // Text content needs no preparation, so it is rendered and saved right away.
            favoritesTask.addSingleFavorite(FavoritesUtils.renderFavoritesInfoFromMoment(getApplicationContext(), message), new SimpleResultCallback<InternalFavoritesListInfo>() {
                @Override
                public void onSuccessOnUiThread(InternalFavoritesListInfo internalFavoritesListInfo) {
                    //保存收藏成功
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // The toast is posted to the main looper, so it always runs on the UI thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getApplication().getString(R.string.favorites_message_success), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    //收藏失败原因
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getApplication().getString(R.string.favorites_message_failure), Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            });
        } else if (message.getContent() instanceof ImageMessage) {

            // Runs synchronously before rendering. Any base64 and thumbnail URI it sets are
            // already on the content when the favorite info is built from the message.
            compressPicture(message, (ImageMessage) message.getContent());

            favoritesTask.addSingleFavorite(FavoritesUtils.renderFavoritesInfoFromMoment(getApplicationContext(), message), new SimpleResultCallback<InternalFavoritesListInfo>() {
                @Override
                public void onSuccessOnUiThread(InternalFavoritesListInfo internalFavoritesListInfo) {
                    //保存收藏成功
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getApplication().getString(R.string.favorites_message_success), Toast.LENGTH_SHORT).show();
                        }
                    });


                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    //收藏失败原因
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Same failure toast as the text path. The error code is not shown to
                            // the user.
                            Toast.makeText(getApplicationContext(), getApplication().getString(R.string.favorites_message_failure), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

        }

    }

    @Override
    public void onDestroy() {
        // Adds nothing beyond the base JobIntentService teardown.
        super.onDestroy();
    }

}
