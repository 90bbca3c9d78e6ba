package com.brivario.teamsui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageView;

/**
 * Snapshots of views for the floating windows: a picture of the pressed item with rounded corners,
 * and a blurred picture of the screen behind a dialog (used where the system cannot blur behind a
 * window, before Android 12).
 */
public class BlurryBgUtil {

    /** The screen is shrunk by this factor before blurring; the blur then covers more of it. */
    private static final int SCALE = 8;
    private static final int BLUR_RADIUS = 4;

    private BlurryBgUtil() {
    }

    /**
     * Draws the view into a width x height bitmap whose corners are rounded by cornerRadius pixels.
     * Returns null when the size is empty.
     */
    public static Bitmap captureView(View view, int width, int height, int cornerRadius) {
        if (view == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        if (cornerRadius <= 0) {
            return shot;
        }
        Bitmap rounded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(shot, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);
        shot.recycle();
        return rounded;
    }

    /**
     * Puts a blurred picture of the activity's screen into target.
     */
    public static void handleBlur(Activity activity, ImageView target) {
        if (activity == null || target == null || activity.getWindow() == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int smallWidth = Math.max(1, width / SCALE);
        int smallHeight = Math.max(1, height / SCALE);
        Bitmap small = Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        canvas.scale(1f / SCALE, 1f / SCALE);
        decor.draw(canvas);
        target.setScaleType(ImageView.ScaleType.FIT_XY);
        target.setImageBitmap(boxBlur(small, BLUR_RADIUS));
    }

    /** Two passes (rows, then columns) of a box blur of the given radius. */
    private static Bitmap boxBlur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        blurPass(pixels, temp, w, h, radius, true);
        blurPass(temp, pixels, w, h, radius, false);
        source.setPixels(pixels, 0, w, 0, 0, w, h);
        return source;
    }

    private static void blurPass(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                out[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
