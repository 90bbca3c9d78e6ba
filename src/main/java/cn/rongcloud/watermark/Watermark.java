/*
 * Process-wide holder of watermark text, type and style. On show it turns them into a full-size
 * FrameLayout whose background is a watermark drawable, added over the activity's content view.
 * Callers set type, text and config through chained setters, then call show. The visible type
 * draws through WatermarkVisibleDrawable2 and the invisible type through
 * WatermarkINVisibleDrawable. A null type adds nothing. Every show adds another layer on top of
 * any earlier ones. DrawableConfig carries the style values that each drawable copies in when it
 * is built.
 */
package cn.rongcloud.watermark;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class Watermark {

    private static Watermark sInstance;
    private String mInputText;
    private WaterMarkType mWaterMarkType;
    private DrawableConfig mConfig;

    /**
     * Created on first call, and the instance keeps text, type and config between callers.
     */
    public static Watermark getInstance() {
        if (sInstance == null) {
            synchronized (Watermark.class) {
                sInstance = new Watermark();
            }
        }
        return sInstance;
    }

    /**
     * Defaults used if show runs before setWaterMarkConfig: grey translucent 12 sp text rotated
     * -25 degrees, with DrawableConfig's alpha of 150.
     */
    private Watermark() {
        mConfig = new DrawableConfig();
        mConfig.setTextColor(0xAEAEAEAE);
        mConfig.setTextSize(12f);
        mConfig.setRotation(-25);
    }

    public Watermark setWaterMarkText(String text) {
        mInputText = text;
        // Returns the shared instance so the setters can be chained.
        return sInstance;
    }

    public Watermark setWaterMarkType(WaterMarkType type) {
        mWaterMarkType = type;
        return sInstance;
    }

    public Watermark setWaterMarkConfig(DrawableConfig config) {
        // Replaces the whole config, including the constructor defaults. It must be non-null
        // before show, which reads its fields directly.
        mConfig = config;
        return sInstance;
    }

    public void show(Activity mActivity) {
        if (mWaterMarkType == WaterMarkType.VISIBLE) {
            showVisibleDrawable(mActivity);
        } else if (mWaterMarkType == WaterMarkType.INVISIBLE) {
            showInVisibleDrawable(mActivity);
        }
    }

    private void showInVisibleDrawable(Activity mActivity) {
        // A new drawable is built per call, and values are copied in, so later config changes do
        // not alter an overlay already shown.
        WatermarkINVisibleDrawable drawable = new WatermarkINVisibleDrawable();
        drawable.setText(mInputText);
        drawable.setTextColor(mConfig.mTextColor);
        drawable.setTextSize(mConfig.mTextSize);
        drawable.setRotation(mConfig.mRotation);
        drawable.setAlpha(mConfig.mAlpha);
        drawable.setShadow(mConfig.mShadowConfig);
        drawable.invalidateSelf();

        WindowManager wm = mActivity.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // Adding to the content frame places the overlay above the layout set through
        // setContentView, with the same area.
        ViewGroup decorView = (ViewGroup) mActivity.findViewById(android.R.id.content);

        FrameLayout layout = new FrameLayout(mActivity);
        // MATCH_PARENT in both directions makes the drawable's bounds equal the content area,
        // which sets the tiling size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CLIP_VERTICAL);
        params.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(params);
        layout.setBackground(drawable);
        decorView.addView(layout);
    }

    public void showVisibleDrawable(Activity mActivity) {
        WatermarkVisibleDrawable2 drawable = new WatermarkVisibleDrawable2();
        drawable.setText(mInputText);
        drawable.setTextColor(mConfig.mTextColor);
        drawable.setTextSize(mConfig.mTextSize);
        drawable.setRotation(mConfig.mRotation);
        drawable.setAlpha(mConfig.mAlpha);
        drawable.setShadow(mConfig.mShadowConfig);
        drawable.invalidateSelf();

        WindowManager wm = mActivity.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        ViewGroup decorView = (ViewGroup) mActivity.findViewById(android.R.id.content);

        FrameLayout layout = new FrameLayout(mActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CLIP_VERTICAL);
        params.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(params);
        layout.setBackground(drawable);
        decorView.addView(layout);
    }


    /**
     * 水印类型
     */
    public enum WaterMarkType {
        VISIBLE,
        INVISIBLE;
    }

    /**
     * Chained style builder whose private fields Watermark reads directly, as the enclosing class.
     */
    public static class DrawableConfig {
        private int mTextColor;
        private float mTextSize;
        private float mRotation;
        private float mShadowRadius = 0f;
        private ShadowConfig mShadowConfig;
        /**
         * Stays 150 unless setAlpha is called, and the drawables apply it to the paint after the
         * color.
         */
        private int mAlpha = 150;  // 取值范围0-255

        public DrawableConfig setTextColor(int color) {
            mTextColor = color;
            return this;
        }

        public DrawableConfig setTextColor(int red, int gree, int blue) {
            // Color.rgb gives an opaque color. The drawn transparency comes from mAlpha instead.
            mTextColor = Color.rgb(red, gree, blue);
            return this;
        }

        public DrawableConfig setTextSize(float size) {
            mTextSize = size;
            return this;
        }

        public DrawableConfig setRotation(float rotation) {
            mRotation = rotation;
            return this;
        }

        public DrawableConfig setShadowConfig(ShadowConfig shadowConfig) {
            mShadowConfig = shadowConfig;
            return this;
        }

        public DrawableConfig setAlpha(int alpha) {
            // Clamped to 0..255, for example 300 becomes 255 and -5 becomes 0.
            mAlpha = Math.min(255, Math.max(0, alpha));
            return this;
        }
    }
}
