/*
 * Two stateless static helpers for views. One tints an ImageView from a color string. The other
 * copies a view's drawing cache into a separate bitmap and then turns the cache off again.
 */
package cn.rongcloud.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

public class ViewDealUtils {

    /**
     * 改变ImageView颜色
     *
     * @param v     view
     * @param color 颜色 Color.parseColor(color)
     */
    public static void changeViewColor(View v, String color) {
        // A null view or an empty color string does nothing, and views that are not ImageViews are
        // left unchanged as well.
        if (!TextUtils.isEmpty(color) && null != v) {
            if (v instanceof ImageView) {
                ColorFilter colorFilter;
                try {
                    colorFilter = new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
                } catch (IllegalArgumentException e) {
                    // A string that Color.parseColor cannot read leaves the view's current color
                    // filter in place.
                    return;
                }
                ((ImageView) v).setColorFilter(colorFilter);
            }
        }
    }

    /**
     * 获取view 截屏bitmap
     *
     * @param v view
     * @return 返回截图bitmap
     */
    public static Bitmap createBitmapFromView(View v) {
        v.setDrawingCacheEnabled(true);
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap bitmap = v.getDrawingCache();
        if (null != bitmap && !bitmap.isRecycled()) {
            // The cache bitmap belongs to the view and is released by destroyDrawingCache below,
            // so the copy is what keeps the result usable.
            bitmap = Bitmap.createBitmap(bitmap);
        } else {
            // Callers get null when the view produced no usable cache.
            bitmap = null;
        }
        v.destroyDrawingCache();
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }
}
