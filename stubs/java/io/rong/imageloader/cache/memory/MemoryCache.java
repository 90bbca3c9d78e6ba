/*
 * Stands in for the IM SDK's image loader (not served): decoded images in memory, by key (see
 * MemoryCacheUtils.generateKey).
 */
package io.rong.imageloader.cache.memory;

import android.graphics.Bitmap;

public interface MemoryCache {

    Bitmap get(String key);

    boolean put(String key, Bitmap value);

    Bitmap remove(String key);
}
