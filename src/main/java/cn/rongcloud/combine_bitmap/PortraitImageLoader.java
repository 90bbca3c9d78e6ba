/*
 * Looks up the combined default portrait for an ordered list of user IDs. It tries the in-memory
 * cache first, then the disk cache, and asks CombineBitmap to build one only when both miss. A
 * singleton held by a nested class gives callers access to it.
 */
package cn.rongcloud.combine_bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.rongcloud.combine_bitmap.cache.PortraitDiskLruCache;
import cn.rongcloud.combine_bitmap.cache.PortraitLruCache;

import java.util.List;

/**
 * 网络加载图片的前处理类, 加载本地的默认头像
 * 1. 加载本地的默认头像
 * 2. 加载主页的头像, 优先加载本地的缓存图片
 */
@Deprecated
public class PortraitImageLoader {

    public static class PortraitImageLoaderHelper {
        private static final PortraitImageLoader PORTRAIT_IMAGE_LOADER = new PortraitImageLoader();
    }

    public static PortraitImageLoader getInstance() {
        return PortraitImageLoaderHelper.PORTRAIT_IMAGE_LOADER;
    }

    /**
     * 获取用户本地的默认头像用于图片的加载提升用户的体验感
     *
     * @param context             上下文对象
     * @param imageView           图片的UI对象
     * @param userIdWithSortOrder 是按照指定顺序加载, 其中加载的时候需要使用当前的ID列表生成一个hashCode, 进行缓存时使用
     */
    public Bitmap getDefaultPortrait(Context context, ImageView imageView, List<String> userIdWithSortOrder) {
        //当前存储在内存里时的头像缓存Key
        String cacheKey = userIdWithSortOrder.get(userIdWithSortOrder.size() - 1) + "_" + userIdWithSortOrder.hashCode();
        // The key is the last ID, an underscore and the list's hashCode, the same format
        // CombineBitmapTool.getDefaultBitmap stores under; for example [a, b] gives "b_" plus the
        // list hash. An empty list makes the get above throw IndexOutOfBoundsException.
        Bitmap bitmap = PortraitLruCache.getInstance().getBitmapFromMemory(cacheKey);
        if (bitmap == null) {
            // On a memory miss the disk file is tried; a null here means the file is missing or
            // could not be decoded.
            Bitmap fileBitmap = PortraitDiskLruCache.getInstance().getBitmapFromDisk(context, cacheKey);
            if (fileBitmap == null) {
                // Only when both caches miss is a new portrait built.
                return CombineBitmap.getInstance().getDefaultPortrait(context, imageView, userIdWithSortOrder);
            } else {
                return fileBitmap;
            }
        } else {
            return bitmap;
        }
    }

    public void getBitmapPortrait() {

    }

    public void getNetWorkPortrait() {

    }
}
