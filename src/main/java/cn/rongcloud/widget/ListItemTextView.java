/*
 * Builds a settings row by inflating rce_text_list_item into this horizontal LinearLayout and
 * looking up its title, detail, "more" text, arrow, image and portrait views. XML attributes are
 * read once, in initView, at construction. After that, every setter and getter works directly on
 * those child views, so changes take effect at once.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.R;

/**
 * 设置类列表的一行：左侧标题，右侧内容文字（或图片、头像），末尾可选箭头。
 * 布局 rce_text_list_item；XML 属性与 ListItemTextViewBig 相同（rce_tv_list_item）。
 */
public class ListItemTextView extends LinearLayout {

    private ImageView arrowImageView;
    private TextView titleTextView;
    private TextView detailTextView;
    private TextView tvMore;
    private ImageView ivShow;
    private RadiusImageView ivPortrait;

    public ListItemTextView(Context context) {
        super(context);
        initView(null);
    }

    public ListItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /**
     * The layout must be inflated before the findViewById lookups. A null attrs, as from the
     * one-argument constructor, leaves every child exactly as the layout defines it.
     */
    private void initView(AttributeSet attrs) {
        // Orientation and centering are set on this view, because the layout is inflated with this
        // view as its parent.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        View.inflate(getContext(), R.layout.rce_text_list_item, this);
        arrowImageView = findViewById(R.id.iv_arrow);
        titleTextView = findViewById(R.id.tv_title);
        detailTextView = findViewById(R.id.tv_detail);
        tvMore = findViewById(R.id.tv_more);
        ivShow = findViewById(R.id.iv_show);
        ivPortrait = findViewById(R.id.iv_portrait);
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.rce_tv_list_item);
        // The arrow is hidden unless the attribute is true.
        boolean allowArrow = a.getBoolean(R.styleable.rce_tv_list_item_tv_list_item_allow_arrow, false);
        arrowImageView.setVisibility(allowArrow ? View.VISIBLE : View.GONE);
        // A missing title attribute gives null, which TextView shows as empty text.
        titleTextView.setText(a.getText(R.styleable.rce_tv_list_item_tv_list_item_title));
        // Missing color attributes fall back to the color resources named here.
        titleTextView.setTextColor(a.getColor(R.styleable.rce_tv_list_item_tv_list_item_title_color,
                getResources().getColor(R.color.color_normal_text)));
        detailTextView.setText(a.getText(R.styleable.rce_tv_list_item_tv_list_item_detail));
        detailTextView.setTextColor(a.getColor(R.styleable.rce_tv_list_item_tv_list_item_detail_color,
                getResources().getColor(R.color.color_gray_text)));
        Drawable drawable = a.getDrawable(R.styleable.rce_tv_list_item_tv_list_item_title_icon);
        if (drawable != null) {
            // setCompoundDrawables draws nothing without bounds, so the icon's minimum size is
            // used. The icon goes to the left of the title.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            titleTextView.setCompoundDrawables(drawable, null, null, null);
        }
        float minWidth = a.getDimension(R.styleable.rce_tv_list_item_tv_list_item_title_min_width, 0);
        // Only a positive size is applied; the default 0 keeps the layout's own width rule.
        if (minWidth > 0) {
            titleTextView.setMinWidth((int) minWidth);
        }
        boolean detailGravityStart = a.getBoolean(R.styleable.rce_tv_list_item_tv_list_item_detail_gravity, false);
        // false gives END alignment, right-aligned in left-to-right text, and true gives START;
        // both are centered vertically.
        detailTextView.setGravity((detailGravityStart ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        // The TypedArray is recycled only after the last read.
        a.recycle();
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setDetail(CharSequence detail) {
        detailTextView.setText(detail);
    }

    /**
     * @param resId 内容文字的字符串资源
     */
    public void setDetail(int resId) {
        detailTextView.setText(resId);
    }

    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    /**
     * Returns a plain String, so any spans in the detail text are lost.
     */
    public String getDetail() {
        return detailTextView.getText().toString();
    }

    public TextView getDetailTextView() {
        return detailTextView;
    }

    public ImageView getArrowImageView() {
        return arrowImageView;
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE; the same holds for the other visibility
     * setters.
     */
    public void setArrowVisibility(int visibility) {
        arrowImageView.setVisibility(visibility);
    }

    public void setTvMoreVisibility(int visibility) {
        tvMore.setVisibility(visibility);
    }

    /**
     * 右侧图片（如二维码图标）的可见性。
     */
    public void setImageShow(int visibility) {
        ivShow.setVisibility(visibility);
    }

    public ImageView getImageShow() {
        return ivShow;
    }

    /**
     * 右侧头像的可见性。
     */
    public void setImagePortrait(int visibility) {
        ivPortrait.setVisibility(visibility);
    }

    public RadiusImageView getIvPortrait() {
        return ivPortrait;
    }
}
