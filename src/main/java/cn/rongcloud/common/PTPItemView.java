/*
 * A settings-style row with an optional left icon, a title, a detail text, an optional right
 * arrow, and a horizontally scrollable strip of pendant images. initView inflates layout_ptp_item
 * and applies styled attributes only when an AttributeSet is given. In code-only construction, the
 * layout's own defaults stay in place. The setters write directly into the child views. setIcon
 * loads its image asynchronously. setHonorPendants rebuilds the pendant strip from scratch on each
 * non-empty call. Taps on the strip are forwarded to this row's own click handling.
 */
package cn.rongcloud.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.bean.EntrancePendantsItemBean;
import cn.rongcloud.common.util.GlideUtil;
import cn.rongcloud.widget.RadiusImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.xuexiang.xui.utils.DensityUtils;

import java.util.List;

/**
 * 标题+右边内容View
 */
public class PTPItemView extends LinearLayout {

  private static final int SCROLL_THRESHOLD = 10;

  private ImageView arrowImageView;
  private TextView titleTextView, detailTextView;//标题+右边内容
  private ImageView iconImageView;//标题左边的图标
  private HorizontalScrollView scrollViewContainer;
  private LinearLayout llPendantsContainer;


  private float startX, startY;
  private boolean isScrolling = false;
  public PTPItemView(Context context) {
    super(context);
    initView(null);
  }

  public PTPItemView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initView(attrs);
  }

  /**
   * Exposes the arrow view so callers can change it beyond what setArrowVisibility offers.
   */
  public ImageView getArrowImageView() {
    return arrowImageView;
  }

  private void initView(@Nullable AttributeSet attrs) {
    inflate(getContext(), R.layout.layout_ptp_item, this);
    arrowImageView = findViewById(R.id.iv_arrow);
    titleTextView = findViewById(R.id.tv_title);
    detailTextView = findViewById(R.id.tv_detail);
    iconImageView = findViewById(R.id.iv_icon);
    scrollViewContainer = findViewById(R.id.scroll_view_container);
    llPendantsContainer = findViewById(R.id.ll_pendants_container);
    // With no attributes (the one-argument constructor), every block below is skipped.
    if (attrs != null){
      TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.layout_ptp_item);
      boolean allowRightIcon = typedArray.getBoolean(R.styleable.layout_ptp_item_ptp_item_allow_right_icon, false);
      // The allow flags default to false, so the arrow and the icon stay GONE unless enabled, even
      // when a drawable attribute is supplied.
      arrowImageView.setVisibility(allowRightIcon ? VISIBLE : GONE);
      Drawable rightDrawable;
      if((rightDrawable = typedArray.getDrawable(R.styleable.layout_ptp_item_ptp_item_right_icon)) != null){
        arrowImageView.setImageDrawable(rightDrawable);
      }
      boolean allowIcon = typedArray.getBoolean(R.styleable.layout_ptp_item_ptp_item_allow_icon, false);
      iconImageView.setVisibility(allowIcon ? VISIBLE : GONE);
      Drawable leftDrawable;
      if((leftDrawable = typedArray.getDrawable(R.styleable.layout_ptp_item_ptp_item_title_icon)) != null){
        iconImageView.setImageDrawable(leftDrawable);
      }
      CharSequence title = typedArray.getText(R.styleable.layout_ptp_item_ptp_item_title);
      titleTextView.setText(title);
      int titleTextColor = typedArray.getColor(R.styleable.layout_ptp_item_ptp_item_title_color, getResources().getColor(R.color.qf_color_drawer_item));
      titleTextView.setTextColor(titleTextColor);
      // Sizes are read as pixels and applied with COMPLEX_UNIT_PX, so they are not scaled twice.
      // The default sp2px(16) at a scale of 2 gives 32 px.
      int titleTextSize = typedArray.getDimensionPixelSize(R.styleable.layout_ptp_item_ptp_item_title_text_size, DensityUtils.sp2px(16));
      titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
      CharSequence detail = typedArray.getText(R.styleable.layout_ptp_item_ptp_item_detail);
      detailTextView.setText(detail);
      int detailTextColor = typedArray.getColor(R.styleable.layout_ptp_item_ptp_item_detail_color, getResources().getColor(R.color.color_gray_text));
      detailTextView.setTextColor(detailTextColor);
      int detailTextSize = typedArray.getDimensionPixelSize(R.styleable.layout_ptp_item_ptp_item_detail_text_size, DensityUtils.sp2px(14));
      detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextSize);
      // Released only after the last attribute has been read.
      typedArray.recycle();
    }

    //横向可滑动的头像挂件容器，直接响应单个item的点击事件
    scrollViewContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Runs this row's own click handling, so a tap on the pendant strip acts like a tap on the
        // row.
        performClick();
      }
    });
  }


  public void setDetail(String detail) {
    detailTextView.setText(detail);
  }

  public void setDetail(Spanned detail) {
    detailTextView.setText(detail);
  }


  /**
   * Despite the name, this sets the detail view's background resource, not its text.
   */
  public void setDetail(int drawable) {
    detailTextView.setBackgroundResource(drawable);
  }

  public void setDetailMaxWidth(int px) {
    detailTextView.setMaxWidth(px);
  }

  /**
   * Combine with setDetailMaxWidth so long detail text wraps instead of staying on one line.
   */
  public void setDetailMultiLine() {
    detailTextView.setSingleLine(false);
  }

  public void setDetailColor(int color){
    detailTextView.setTextColor(color);
  }

  public void setDetailTextSize(int sizePx){
    detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
  }

  public void setTitle(String title) {
    titleTextView.setText(title);
  }

  /**
   * The int is a string resource id, resolved by TextView's setText(int) overload.
   */
  public void setTitle(int id) {
    titleTextView.setText(id);
  }

  public void setTitleColor(int color) {
    titleTextView.setTextColor(color);
  }

  public void setTitleTextSize(int sizePx) {
    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
  }

  /**
   * Returns plain text, so any spans on the title are dropped.
   */
  public String getTitle() {
    return titleTextView.getText().toString();
  }

  public String getDetail() {
    return detailTextView.getText().toString();
  }

  public void setArrowVisibility(int visibility) {
    arrowImageView.setVisibility(visibility);
  }

  /**
   * An empty URL keeps the current icon. The loaded drawable replaces the image without changing
   * the icon's visibility, so an icon hidden by the allow flag stays hidden.
   */
  public void setIcon(String url){
    if(TextUtils.isEmpty(url)){
      return;
    }
    GlideUtil.getInstance().loadImage(getContext(), url, new RequestListener<Drawable>() {
      @Override
      public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
      }

      @Override
      public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        if(resource!=null){
          iconImageView.setImageDrawable(resource);
        }
        return false;
      }
    });
  }

  /**
   * 设置头像挂件列表，支持横向滑动查看多个挂件
   * @param pendants 挂件列表，可为null或空列表
   */
  public void setHonorPendants(List<EntrancePendantsItemBean> pendants) {
    // Returns before removeAllViews, so pendant views from an earlier call stay inside the hidden
    // container.
    if (llPendantsContainer == null || pendants == null || pendants.isEmpty()) {
      // 没有挂件，隐藏ScrollView
      scrollViewContainer.setVisibility(GONE);
      return;
    }
    
    // 有挂件时显示ScrollView
    scrollViewContainer.setVisibility(VISIBLE);
    // Cleared first so that repeated calls do not pile up duplicate pendants.
    llPendantsContainer.removeAllViews();
    int dp = 24;//挂件的大小
    int size = pendants.size();
    // Each pendant is a 24 dp square, for example 72 px at density 3. One params object is shared
    // by every child, and each child, including the first, gets a 1 dp left margin.
    int pxSize = ScreenUtil.dip2px(getContext(),dp);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pxSize, pxSize);
    params.leftMargin = DensityUtils.dp2px(1);
    // 添加每个挂件图片
    for (int i = 0; i < size; i++) {
      EntrancePendantsItemBean pendant = pendants.get(i);
      // Null entries and entries without an image URL are skipped. If every entry is skipped, the
      // strip is visible but empty.
      if (pendant == null || TextUtils.isEmpty(pendant.getImgUrl())) continue;
      // 创建ImageView添加挂件
      RadiusImageView pendantView = new RadiusImageView(getContext());
      // The image loads asynchronously, so the view is added before its picture arrives.
      GlideUtil.getInstance().loadImage(getContext(), pendant.getImgUrl(), pendantView);
      // 添加到LinearLayout
      llPendantsContainer.addView(pendantView, params);
    }
  }

}
