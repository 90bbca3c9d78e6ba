package cn.rongcloud.combine_bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.rongcloud.combine_bitmap.combine.CombineBitmapTool;

import java.util.List;

/**
 * 生成拼接的默认头像（文字 + 背景色），尺寸取自目标 ImageView。
 */
public class CombineBitmap {

    private static final int DEFAULT_SIZE = 120;

    private static class Holder {
        private static final CombineBitmap INSTANCE = new CombineBitmap();
    }

    public static CombineBitmap getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * ImageView 尚未测量（宽或高为 0）时按 120px 生成。
     */
    public Bitmap getDefaultPortrait(Context context, ImageView imageView, List<String> userIdWithSortOrder) {
        int width = imageView == null ? 0 : imageView.getWidth();
        int height = imageView == null ? 0 : imageView.getHeight();
        if (width <= 0 || height <= 0) {
            width = DEFAULT_SIZE;
            height = DEFAULT_SIZE;
        }
        return CombineBitmapTool.getDefaultBitmap(context, width, height, userIdWithSortOrder);
    }
}
