/*
 * A list row built from an inflated layout with a title, a spannable detail text, an arrow image
 * and a "more" text. Both constructors go through initView, which inflates the layout into this
 * LinearLayout and keeps the four child views in fields. Only when XML attributes are present does
 * initView apply title and detail text, their colours, a start icon, a title minimum width and the
 * detail gravity. The public setters and getters then act on those cached children, which both
 * constructors fill before returning.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.contact.R;

import com.brivario.teamslib.widget.SpannableTextView;

/**
 * 自定义的List Item view
 */
public class ListItemTextViewBig extends LinearLayout {

    private ImageView arrowImageView;
    private TextView titleTextView;
    private SpannableTextView detailTextView;
    private TextView tvMore;


    public ListItemTextViewBig(Context context) {
        super(context);
        // With no AttributeSet, the arrow and detail keep whatever visibility and gravity the
        // layout itself gives them.
        initView(null);
    }

    public ListItemTextViewBig(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public ImageView getArrowImageView() {
        return arrowImageView;
    }

    private void initView(AttributeSet attrs) {

        // Passing this as root attaches the inflated views as children of this row, so the
        // findViewById calls below can find them.
        View.inflate(getContext(), R.layout.rce_text_list_big_item, this);
        arrowImageView = (ImageView) findViewById(R.id.iv_arrow);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        detailTextView = (SpannableTextView) findViewById(R.id.tv_detail);
        tvMore = (TextView) findViewById(R.id.tv_more);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.rce_tv_list_item);
            // If the attribute is absent, allowArrow is false and the arrow becomes GONE, taking
            // no space in the row.
            boolean allowArrow = a.getBoolean(R.styleable.rce_tv_list_item_tv_list_item_allow_arrow, false);
            arrowImageView.setVisibility(allowArrow ? View.VISIBLE : View.GONE);
            boolean detailGravityStart = a.getBoolean(R.styleable.rce_tv_list_item_tv_list_item_detail_gravity, false);
            float minWidth = a.getDimension(R.styleable.rce_tv_list_item_tv_list_item_title_min_width, 0);

            CharSequence title = a.getText(R.styleable.rce_tv_list_item_tv_list_item_title);
            titleTextView.setText(title);
            // If no colour is set, the title falls back to color_normal_text and the detail to
            // color_gray_text.
            int titleColor = a.getColor(R.styleable.rce_tv_list_item_tv_list_item_title_color, getResources().getColor(R.color.color_normal_text));
            titleTextView.setTextColor(titleColor);
            CharSequence detail = a.getText(R.styleable.rce_tv_list_item_tv_list_item_detail);
            detailTextView.setText(detail);
            int detailColor = a.getColor(R.styleable.rce_tv_list_item_tv_list_item_detail_color, getResources().getColor(R.color.color_gray_text));
            detailTextView.setTextColor(detailColor);

            Drawable drawable = a.getDrawable(R.styleable.rce_tv_list_item_tv_list_item_title_icon);
            if (drawable != null) {
                // setCompoundDrawables draws nothing without bounds, so the icon is sized to its
                // minimum width and height and placed in the title's start slot.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                titleTextView.setCompoundDrawables(drawable, null, null, null);
            }

            // The default of 0 means a minimum width is applied only when the attribute gives a
            // positive dimension; the cast drops any fractional pixels, so 48.7 becomes 48.
            if (minWidth > 0) {
                titleTextView.setMinWidth((int) minWidth);
                requestLayout();
            }


            // The default (false) aligns the detail to the end of its box; true aligns it to the
            // start. Both are centred vertically.
            if (detailGravityStart) {
                detailTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else {
                detailTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }

            // The TypedArray is recycled only after every attribute has been read from it.
            a.recycle();
        }

    }


    /**
     * 设置Detail
     *
     * @param detailString value of detail title in string
     */
    public void setDetail(String detailString) {

        detailTextView.setText(detailString);
    }

    public void setDetailTextSize(int stringId) {

        // The id is resolved as a dimension resource in pixels, and COMPLEX_UNIT_PX keeps
        // setTextSize from scaling that value again as sp.
        detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(stringId));

    }

    /**
     * 设置Detail
     *
     * @param detailString 字符串
     */
    public void setDetail(Spanned detailString) {
        detailTextView.setText(detailString);
    }


    /**
     * 设置内容框的背景资源
     *
     * @param backId 背景资源 id
     */
    public void setDetail(int backId) {
        // Unlike the String and Spanned overloads, an int argument changes the detail's
        // background, not its text.
        detailTextView.setBackgroundResource(backId);
    }

    /**
     * 设置内容框的最大宽度
     * 一般显示在内容中有图片的时候使用
     *
     * @param width 最大宽度
     */
    public void setDetailMaxWidth(int width) {

        detailTextView.setMaxWidth(width);
    }

    public void setDetailMultiLine() {
        // This turns off single-line mode, so long detail text wraps instead of staying on one
        // line.
        detailTextView.setSingleLine(false);
    }

    public void setDetailColor(int color) {

        detailTextView.setTextColor(color);
    }


    /**
     * 设置Title
     *
     * @param titleString value of title title in string
     */
    public void setTitle(String titleString) {
        titleTextView.setText(titleString);
    }


    public void setTitleTextViewMimWidth(int titleWidth) {

        if (titleTextView != null) {
            titleTextView.setMinWidth(titleWidth);
            requestLayout();
        }
    }

    /**
     * 设置字体颜色
     *
     * @param color int value
     */
    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    public String getTitle() {
        // Spans in the title are dropped; only the plain characters come back.
        return titleTextView.getText().toString();
    }

    public String getDetail() {

        return detailTextView.getText().toString();
    }


    /**
     * 设置箭头可见性
     *
     * @param arrowVisibility {@link View#VISIBLE} {@link View#INVISIBLE} {@link View#GONE}
     */
    public void setArrowVisibility(int arrowVisibility) {
        arrowImageView.setVisibility(arrowVisibility);
    }

    public void setTvMoreVisibility(int tvMoreVisibility) {
        tvMore.setVisibility(tvMoreVisibility);
    }

}
