package cn.rongcloud.combine_bitmap.callback;

import android.graphics.Bitmap;

/**
 * 头像图片加载完成的回调。
 */
public interface BitmapCallback {
    void obtainBitmap(Bitmap bitmap);
}
