/*
 * Writes and reads combined portrait bitmaps as JPEG files whose names are built from the external
 * cache directory path and a caller-supplied key. A nested class holds the singleton.
 * saveBitmapToDisk and getBitmapFromDisk build the path themselves and use plain file streams,
 * separate from the DiskLruCache that initDiskLruCache opens. A failed read gives null, which
 * callers treat as a cache miss.
 */
package cn.rongcloud.combine_bitmap.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.rongcloud.combine_bitmap.R;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class PortraitDiskLruCache {

    private static final String TAG = PortraitDiskLruCache.class.getSimpleName();

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the size cap passed to DiskLruCache.open.
     */
    private static final int MAX_SIZE = 10 * 1024 * 1024;

    /**
     * Set by initDiskLruCache, which opens it again when it is null or closed.
     */
    private DiskLruCache diskLruCache;

    public static class PortraitDiskLruCacheHelper {
        private static final PortraitDiskLruCache CACHE_LOADER = new PortraitDiskLruCache();
    }

    public static PortraitDiskLruCache getInstance() {
        return PortraitDiskLruCacheHelper.CACHE_LOADER;
    }

    /**
     * 获取头像在磁盘中缓存的路径
     * 使用外部缓存目录, 外部存储不可用时提示用户
     *
     * @param context 上下文对象
     * @return 缓存的根目录
     */
    private static String getDiskCacheDir(Context context) {
        String cachePath;
        // External cache is used when media is mounted or the storage is not removable; otherwise
        // a toast tells the user.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            // requireNonNull throws NullPointerException when getExternalCacheDir returns null.
            cachePath = Objects.requireNonNull(context.getExternalCacheDir()).getPath();
        } else {
            cachePath = null;
            ToastUtil.showToast(R.string.sd_not_install);
        }
        return cachePath + File.separator + "sealmeeting_disklrucache";
    }

    public void initDiskLruCache(Context context) {
        try {
            // Opens only when no usable cache exists, so repeated calls keep the same instance.
            if (diskLruCache == null || diskLruCache.isClosed()) {
                File diskLruCacheDir = new File(getDiskCacheDir(context));
                if (!diskLruCacheDir.exists()) {
                    // mkdirs also creates any missing parent directories.
                    diskLruCacheDir.mkdirs();
                }
                // App version 1 and one value per entry, capped at MAX_SIZE bytes.
                diskLruCache = DiskLruCache.open(diskLruCacheDir, 1, 1, MAX_SIZE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存头像Bitmap信息到文件内
     *
     * @param context    上下文对象
     * @param cacheKey   缓存文件唯一的Key
     * @param bitmap     头像图片
     */
    public void saveBitmapToDisk(Context context, String cacheKey, Bitmap bitmap) {
        // The file sits beside the cache directory rather than inside it; for example key "b_123"
        // gives ".../sealmeeting_disklrucache_b_123".
        String diskCacheDir = getDiskCacheDir(context) + "_" + cacheKey;
        File file = new File(diskCacheDir);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // JPEG at quality 100 keeps no alpha channel. A null bitmap throws
            // NullPointerException here, which the generic Exception branch logs.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            //当IO处理出现问题时将文件带着保存的数据删除, 缓存不完整就算了
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception exception) {
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "saveBitmap Exception :" + e.getMessage());
        }
        // Logged at error level on every call, whether or not the write succeeded.
        SLog.e("Teams-Log", TAG, "The path to the disk cache file is: " + file.getPath());
    }

    /**
     * 从磁盘文件中获取头像图片
     *
     * @param context  上下文对象
     * @param cacheKey 存放在磁盘中存储的文件唯一Key
     * @return 磁盘中的头像Bitmap信息, 文件不存在时为null
     */
    public Bitmap getBitmapFromDisk(Context context, String cacheKey) {
        String diskCacheDir = getDiskCacheDir(context) + "_" + cacheKey;
        File file = new File(diskCacheDir);
        Bitmap bitmap = null;
        // A missing file raises FileNotFoundException, which is swallowed, so the method returns
        // null.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and half height; a 200x200 file yields a
            // 100x100 bitmap.
            options.inSampleSize = 2;
            // decodeStream returns null for data it cannot decode, and that null reaches the
            // caller unchanged.
            bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
        } catch (FileNotFoundException fileNotFoundException) {
        } catch (IOException ioException) {
        }
        return bitmap;
    }
}
