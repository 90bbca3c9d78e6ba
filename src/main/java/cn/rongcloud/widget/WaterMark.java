/*
 * Draws one tile holding the cached domain account and name, rotated about the tile center in
 * faint black. It wraps the tile in a BitmapDrawable that repeats across and down. The text is
 * read once, when Builder.build calls the constructor. Each getBitmapDrawable call creates a new
 * bitmap.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import cn.rongcloud.common.manager.CacheManager;

/**
 * 页面背景水印：当前用户的域账号与姓名，倾斜、浅色、平铺。通过 {@link Builder} 创建。
 */
public class WaterMark {

    private static final int TILE_WIDTH_DP = 180;
    private static final int TILE_HEIGHT_DP = 120;
    private static final float TEXT_SIZE_SP = 12f;
    /**
     * Canvas.rotate turns clockwise for positive degrees, so -25 tilts the text counterclockwise.
     */
    private static final float ROTATION = -25f;
    /**
     * Alpha 25 of 255 is about 10 % opaque black.
     */
    private static final int TEXT_COLOR = Color.argb(25, 0, 0, 0);

    private final Context context;
    private final String text;

    private WaterMark(Builder builder) {
        this.context = builder.context;
        String domain = CacheManager.getInstance().getCacheGetWayDomainAccount();
        String name = CacheManager.getInstance().getCacheGetWayAccountName();
        // Null parts become empty; if both are null, the tile is blank.
        this.text = (domain == null ? "" : domain) + (name == null ? "" : name);
    }

    /**
     * 平铺的水印背景。
     */
    public BitmapDrawable getBitmapDrawable() {
        // Example: at density 2 the tile is 360×240 px.
        int width = dp(TILE_WIDTH_DP);
        int height = dp(TILE_HEIGHT_DP);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(TEXT_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
        canvas.rotate(ROTATION, width / 2f, height / 2f);
        // The y value is the text baseline, so the text sits just above the center. Text wider
        // than the tile is cut off at its edges.
        canvas.drawText(text, width / 2f, height / 2f, paint);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return drawable;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public WaterMark build() {
            return new WaterMark(this);
        }
    }
}
