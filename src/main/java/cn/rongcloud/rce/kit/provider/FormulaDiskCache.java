/*
 * Stores rendered formula bitmaps as PNG files in an app cache subdirectory, each named by an MD5
 * hash of the caller's key. Each instance keeps an in-memory tally of the bytes on disk: it is
 * measured once in the constructor, then adjusted by every save, cleanup and clear. Whenever the
 * tally passes the limit, files are deleted oldest-modified first until it falls to 80 percent of
 * the limit. Reads never change modification times, so eviction follows write order rather than
 * use.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 公式图片磁盘缓存
 */
public class FormulaDiskCache {
    private static final String TAG = "FormulaDiskCache";
    private static final String CACHE_DIR_NAME = "formula_cache";
    /**
     * 52,428,800 bytes; cleanup brings the tally down to at most 41,943,040 bytes, 80 percent of
     * this.
     */
    private static final int MAX_CACHE_SIZE = 50 * 1024 * 1024; // 50MB

    private File cacheDir;
    /**
     * Running total of bytes in cacheDir, read from disk only by calculateCacheSize; later changes
     * adjust it arithmetically.
     */
    private long currentCacheSize = 0;

    public FormulaDiskCache(Context context) {
        this.cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // 计算当前缓存大小
        calculateCacheSize();

        // 超出上限时清理旧文件
        if (currentCacheSize > MAX_CACHE_SIZE) {
            // Trims a directory that earlier writes left over the limit before any new save
            // happens.
            cleanupOldFiles();
        }
    }

    /**
     * 生成文件名（使用MD5哈希）
     */
    private String getFileName(String key) {
        try {
            // If MD5 is unavailable the catch falls back to String.hashCode, whose file name may
            // begin with a minus sign.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each digest byte becomes two hex digits, so an MD5 name is 32 characters
                // followed by ".png".
                sb.append(String.format("%02x", b));
            }
            return sb.toString() + ".png";
        } catch (NoSuchAlgorithmException e) {
            // 如果MD5不可用，使用简单的哈希
            return String.valueOf(key.hashCode()) + ".png";
        }
    }

    /**
     * 保存图片到磁盘
     *
     * @param key    缓存键
     * @param bitmap 要保存的图片
     */
    public void saveBitmap(String key, Bitmap bitmap) {
        // A null or recycled bitmap is ignored and the tally stays untouched.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        File file = new File(cacheDir, getFileName(key));
        FileOutputStream fos = null;
        // length() of a file that does not exist is 0, so saving under a new key subtracts nothing
        // below.
        long oldSize = file.length();

        try {
            fos = new FileOutputStream(file);
            // Opening the stream truncates any existing file, so its old size leaves the count.
            currentCacheSize -= oldSize;
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            if (success) {
                fos.flush();
                // Measured after flush so the tally reflects the bytes actually written.
                currentCacheSize += file.length();
                Log.d(TAG, "Saved bitmap to disk: " + file.getAbsolutePath());
            } else {
                Log.w(TAG, "Failed to compress bitmap");
            }
        } catch (FileNotFoundException e) {
            // Raised when the stream cannot open; the old size has not been subtracted yet, so the
            // tally still matches the disk.
            Log.e(TAG, "File not found: " + file.getAbsolutePath(), e);
        } catch (IOException e) {
            Log.e(TAG, "Error saving bitmap", e);
            // 删除可能损坏的文件
            if (file.exists()) {
                file.delete();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing stream", e);
                }
            }
        }

        // 如果缓存超过限制，清理旧文件
        if (currentCacheSize > MAX_CACHE_SIZE) {
            // Checked after every attempt, including a failed write.
            cleanupOldFiles();
        }
    }

    /**
     * 从磁盘获取图片
     *
     * @param key 缓存键
     * @return 如果存在返回图片，否则返回null
     */
    public Bitmap getBitmap(String key) {
        File file = new File(cacheDir, getFileName(key));

        if (!file.exists()) {
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // decodeStream yields null for data it cannot decode, so a damaged file reads as a
            // miss but stays on disk.
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            if (bitmap != null) {
                Log.d(TAG, "Loaded bitmap from disk: " + file.getAbsolutePath());
            }
            return bitmap;
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Bitmap file not found: " + file.getAbsolutePath());
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing stream", e);
                }
            }
        }
    }

    /**
     * 计算当前磁盘缓存大小
     */
    private void calculateCacheSize() {
        currentCacheSize = 0;
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // Only regular files count; subdirectories add nothing.
                    currentCacheSize += file.length();
                }
            }
        }
    }

    /**
     * 清理旧的缓存文件（按修改时间从旧到新删除）
     */
    private void cleanupOldFiles() {
        File[] files = cacheDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        // 按最后修改时间排序
        Arrays.sort(files, (f1, f2) ->
                Long.compare(f1.lastModified(), f2.lastModified())
        );

        // 删除最旧的文件，直到缓存大小低于限制的80%
        long targetSize = (long) (MAX_CACHE_SIZE * 0.8);
        // Example: with a tally of 55,000,000 bytes and oldest files of 10,000,000 and 6,000,000
        // bytes, both are deleted and the loop stops at 39,000,000, which is at or below
        // 41,943,040.
        for (File file : files) {
            if (currentCacheSize <= targetSize) {
                break;
            }
            // The size is read before deleting, since a deleted file reports length 0.
            long fileSize = file.length();
            // A failed delete leaves the tally unchanged and the loop moves on to the next file.
            if (file.delete()) {
                currentCacheSize -= fileSize;
                Log.d(TAG, "Deleted old cache file: " + file.getName());
            }
        }
    }

    /**
     * 清空所有磁盘缓存
     */
    public void clearCache() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // Only regular files are removed; the tally is then set to zero whether or not
                    // each delete succeeded.
                    file.delete();
                }
            }
        }
        currentCacheSize = 0;
    }
}
