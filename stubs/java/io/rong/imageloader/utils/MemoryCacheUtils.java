/*
 * Stands in for the IM SDK's image loader (not served): memory-cache keys: the image URI and its target size.
 */
package io.rong.imageloader.utils;

import io.rong.imageloader.core.assist.ImageSize;

public final class MemoryCacheUtils {

    private MemoryCacheUtils() {
    }

    public static String generateKey(String imageUri, ImageSize targetSize) {
        return imageUri + "_" + targetSize.getWidth() + "x" + targetSize.getHeight();
    }
}
