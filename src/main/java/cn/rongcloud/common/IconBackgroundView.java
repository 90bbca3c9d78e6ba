/*
 * Draws a filled circle or rounded rectangle in a background color and centers an icon drawable
 * over it. When the view is a circle and has elevation, the circle also gets a soft shadow. init
 * reads the color, shape, corner radius, icon and icon size from XML attributes once. The chaining
 * setters mostly change fields without redrawing, so a chain should end with commit(), which
 * invalidates. setIconUrl loads the icon asynchronously through GlideUtil and hands the result to
 * setIconDrawable, which triggers the redraw itself.
 */
package cn.rongcloud.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.rongcloud.common.util.GlideUtil;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.xuexiang.xui.utils.DensityUtils;

/**
 * @Description: 带背景色icon
 */
public class IconBackgroundView extends View {
  /**
   * Every constructor runs init, which overwrites this with the bgColor attribute. That attribute
   * defaults to 0, a fully transparent color, so LTGRAY is not what gets painted.
   */
  private int bgColor = Color.LTGRAY;
  private float cornerRadius = 0f;
  private boolean isCircle = true;
  private Drawable iconDrawable;
  private int iconDrawableId;
  /**
   * A value of 0 or less means that dimension falls back to the smaller side of the view in
   * onDraw.
   */
  private float iconWidth, iconHeight;
  /**
   * Reused on every draw instead of allocating a new rectangle each frame.
   */
  private RectF rectF;
  private Paint bgPaint;

  public IconBackgroundView(Context context) {
    this(context, null);
  }

  public IconBackgroundView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public IconBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context,attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    rectF = new RectF();
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.IconBackgroundView);
    bgColor = typedArray.getColor(R.styleable.IconBackgroundView_bgColor, 0);
    cornerRadius = typedArray.getDimension(R.styleable.IconBackgroundView_cornerRadius, 0f);
    isCircle = typedArray.getBoolean(R.styleable.IconBackgroundView_isCircle, true);
    iconDrawable = typedArray.getDrawable(R.styleable.IconBackgroundView_iconSrc);
    // The fallback is 0 px, which makes onDraw size the icon to min(width, height) unless the
    // attribute is set.
    iconWidth = typedArray.getDimension(R.styleable.IconBackgroundView_iconWidth,DensityUtils.dp2px(context,0));
    iconHeight = typedArray.getDimension(R.styleable.IconBackgroundView_iconHeight,DensityUtils.dp2px(context,0));
    typedArray.recycle();
    bgPaint.setColor(bgColor);
  }

  /**
   * Converts dp to px with the display density; for example, dp(2) at density 3 gives 6 px.
   */
  private float dp(float value) {
    return value * getResources().getDisplayMetrics().density;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The shadow is only set in onDraw for an elevated circle, so only that case switches this
    // view to a software layer. The switch waits until the view has a nonzero size.
    if (isCircle && getElevation() > 0) {
      if (w > 0 && h > 0) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int w = getWidth();
    int h = getHeight();
    float pad = 0;
    // Shrinks the circle by 2 dp so the shadow still fits inside the view bounds. The shadow has a
    // 2.5 dp blur, a 1 dp downward offset, and is black with alpha 0x24.
    if (isCircle && getElevation() > 0) {
      pad = dp(2);
      bgPaint.setShadowLayer(dp(2.5f), 0, dp(1), 0x24000000);
    }
    rectF.set(pad, pad, w - pad, h - pad);
    if (isCircle) {
      // Radius is half the smaller side minus the padding, clamped at 0. For example, w=100, h=80
      // and pad=6 gives 40-6=34.
      canvas.drawCircle(w / 2f, h / 2f, Math.max(Math.min(w, h) / 2f - pad, 0), bgPaint);
    } else {
      // pad is always 0 on this path, so the rounded rectangle fills the whole view.
      canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, bgPaint);
    }
    // Cleared right after the background is drawn, so the shadow never reaches the icon. It also
    // cannot linger on a later frame after the shape or elevation changes.
    bgPaint.clearShadowLayer();
    if (iconDrawable != null) {
      // For example, w=120, h=80 with no icon size set gives an 80x80 icon at left (120-80)/2=20,
      // top 0.
      float width = iconWidth > 0 ? iconWidth : Math.min(w, h);
      float height = iconHeight > 0 ? iconHeight : Math.min(w, h);
      float iconLeft = (w - width) / 2;
      float iconTop = (h - height) / 2;
      float iconRight = iconLeft + width;
      float iconBottom = iconTop + height;
      // Bounds are truncated to int, so odd leftovers shift the icon up to one pixel left or up.
      iconDrawable.setBounds((int) iconLeft, (int) iconTop, (int) iconRight, (int) iconBottom);
      iconDrawable.draw(canvas);
    }
  }

  /**
   * Only a non-null drawable triggers invalidate. Passing null clears the field, but the old icon
   * stays on screen until the next redraw.
   */
  public void setIconDrawable(Drawable iconDrawable) {
    this.iconDrawable = iconDrawable;
    if(iconDrawable != null){
      invalidate();
    }
  }

  /**
   * Does not invalidate; call commit() after chaining.
   */
  public IconBackgroundView setIconDrawableId(int iconDrawableId) {
    this.iconDrawable = ContextCompat.getDrawable(getContext(),iconDrawableId);
    return this;
  }

  public IconBackgroundView setBgColor(int bgColor) {
    this.bgColor = bgColor;
    this.bgPaint.setColor(bgColor);
    return this;
  }

  public IconBackgroundView setCircle(boolean circle) {
    isCircle = circle;
    return this;
  }

  public IconBackgroundView setCornerRadius(float cornerRadius){
    this.cornerRadius = cornerRadius;
    return this;
  }

  public IconBackgroundView setIconSize(float iconWidth,float iconHeight){
    this.iconWidth = iconWidth;
    this.iconHeight = iconHeight;
    return this;
  }

  /**
   * A null or empty URL keeps the current icon. Both callbacks return false, so this listener does
   * not claim the load event as handled.
   */
  public IconBackgroundView setIconUrl(String iconUrl){
    if(TextUtils.isEmpty(iconUrl)){
      return this;
    }
    GlideUtil.getInstance().loadImage(getContext(), iconUrl, new RequestListener<Drawable>() {
      @Override
      public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
      }

      @Override
      public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        setIconDrawable(resource);
        return false;
      }
    });
    return this;
  }

  /**
   * Redraws once after a chain of the setters above, none of which redraw on their own.
   */
  public void commit(){
    this.invalidate();
  }

}
