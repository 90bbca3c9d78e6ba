/*
 * Hosts one TextView centered inside a RelativeLayout and passes text, a top icon and the enabled
 * state through to it. Both constructors build the child the same way, so the setters work right
 * after construction.
 */
package io.rong.imkit.actions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.R;

public class ClickTextView extends RelativeLayout {
    private TextView textView;

    public ClickTextView(Context context) {
        super(context);
        initView(context);
    }

    public ClickTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    private void initView(Context context) {
        this.textView = new TextView(context);
        this.textView.setTextColor(getResources().getColor(R.color.rce_change_text_black));
        // Sp units, so the 12 follows the user's font-size setting.
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams (
                context.getResources().getDimensionPixelSize(R.dimen.rc_ext_more_imgage_width),
                context.getResources().getDimensionPixelOffset(R.dimen.rc_ext_more_imgage_height));
        this.textView.setLayoutParams(layoutParams1);

        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The child wraps its text and icon, so CENTER_IN_PARENT keeps that content in the middle
        // of whatever size this layout is given.
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(this.textView, layoutParams2);
    }

    public void setText(String text) {
        this.textView.setText(text);
    }

    public void setTextViewDrawable(Drawable drawable) {
        // setCompoundDrawables draws nothing until bounds are set, so the bounds are sized to the
        // drawable's minimum width and height. A null drawable throws here.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // The top slot puts the icon above the text. The 5 dp gap is converted to pixels for the
        // screen density.
        textView.setCompoundDrawables(null, drawable, null, null);
        textView.setCompoundDrawablePadding(DensityUtils.dp2px(5.0F));
    }

    /**
     * Only the inner TextView changes state. The RelativeLayout keeps its own enabled flag.
     */
    public void setEnable(boolean enabled) {
        this.textView.setEnabled(enabled);
    }

}
