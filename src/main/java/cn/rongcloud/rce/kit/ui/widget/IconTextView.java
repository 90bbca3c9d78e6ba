/*
 * Compound view that inflates an icon-and-label layout into itself. When it is built from XML, it
 * reads custom attributes to size the icon as a square and to set the icon's drawable and the
 * label's text, colour and pixel size. Enabling or disabling the view only changes the icon's
 * enabled state.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.utils.DensityUtils;

public class IconTextView extends LinearLayout {

    private TextView itvText;
    private ImageView itvIcon;

    public IconTextView(Context context) {
        super(context);
        // With no attributes, no styling is applied, and the children keep the values from the
        // inflated layout.
        initView(null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        // Inflating with this as root attaches the children, and this must happen before the
        // findViewById calls and before any setEnabled call, which touches itvIcon.
        inflate(getContext(), R.layout.rce_icon_text_view_item, this);
        itvIcon = findViewById(R.id.iv_itv_icon);
        itvText = findViewById(R.id.tv_itv_text);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
            Drawable itvIconDrawable = typedArray.getDrawable(R.styleable.IconTextView_itv_icon);
            String itvTextString = typedArray.getString(R.styleable.IconTextView_itv_text);
            int itvTextColor = typedArray.getColor(R.styleable.IconTextView_itv_textColor, ContextCompat.getColor(getContext(), R.color.rce_select_forward_contact_title_text_color));
            // Both the attribute and its fallback are read in pixels, which is why the size is
            // applied with COMPLEX_UNIT_PX below, so it is not scaled a second time.
            float itvTextSize = typedArray.getDimension(R.styleable.IconTextView_itv_textSize, getContext().getResources().getDimensionPixelSize(R.dimen.rce_text_size_10));
            boolean itvViewEnable = typedArray.getBoolean(R.styleable.IconTextView_itv_enabled, true);
            // The fallback is 22dp turned into pixels, for example 44px at a density of 2, and it
            // is used for both width and height.
            float itvIconSize = typedArray.getDimension(R.styleable.IconTextView_iconSize, DensityUtils.dp2px(getContext(), 22));

            // setEnabled is only called when the attribute is false, so the default of true leaves
            // the icon's state as inflated.
            if (!itvViewEnable) setEnabled(itvViewEnable);
            LinearLayout.LayoutParams params = (LayoutParams) itvIcon.getLayoutParams();
            // The cast to int drops any fractional pixel.
            params.height = params.width = (int) itvIconSize;
            itvIcon.setLayoutParams(params);
            itvIcon.setImageDrawable(itvIconDrawable);
            itvText.setText(itvTextString);
            itvText.setTextColor(itvTextColor);
            itvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, itvTextSize);
            typedArray.recycle();
        }
    }

    /**
     * super is not called, so the layout's own enabled flag does not change; only the icon's
     * enabled state follows the argument.
     */
    @Override
    public void setEnabled(boolean enabled) {
        itvIcon.setEnabled(enabled);
    }


}
