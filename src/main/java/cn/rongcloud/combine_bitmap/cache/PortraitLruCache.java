package cn.rongcloud.combine_bitmap.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 拼接头像的内存缓存，上限为进程最大内存的 1/8。
 */
public class PortraitLruCache {

    private final LruCache<String, Bitmap> lruCache;

    private static class Holder {
        private static final PortraitLruCache INSTANCE = new PortraitLruCache();
    }

    public static PortraitLruCache getInstance() {
        return Holder.INSTANCE;
    }

    private PortraitLruCache() {
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        lruCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Bitmap getBitmapFromMemory(String key) {
        if (key == null) {
            return null;
        }
        return lruCache.get(key);
    }

    /**
     * key 或 bitmap 为空时不缓存。
     */
    public void addBitmapToMemory(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        lruCache.put(key, bitmap);
    }
}
