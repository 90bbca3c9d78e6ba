/*
 * Builds a list row from an inflated layout holding an icon and a title. When created from XML, it
 * reads the title and the button drawable from styled attributes. The icon is replaced only when a
 * drawable is given; otherwise the layout's own image stays. When created in code, attrs is null,
 * so the layout's default text and icon remain.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.contact.R;

public class ListItemIconButton extends LinearLayout {

    private RelativeLayout rootContainer;

    public ListItemIconButton(Context context) {
        super(context);
        initView(null);
    }

    public ListItemIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        // Inflates straight into this LinearLayout, so the views below are its descendants.
        inflate(getContext(), R.layout.rce_module_txt_icon_list_item, this);
        rootContainer = (RelativeLayout) findViewById(R.id.txt_icon_container);
        ImageView ivIcon = findViewById(R.id.iv_qr_icon);
        TextView tvTitle = findViewById(R.id.tv_title);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.rce_swb_list_item);
            CharSequence title = typedArray.getText(R.styleable.rce_swb_list_item_swb_list_item_title);
            Drawable drawable = typedArray.getDrawable(R.styleable.rce_swb_list_item_swb_list_item_button_drawable);
            tvTitle.setText(title);
            if (drawable != null) {
                ivIcon.setImageDrawable(drawable);
            }
            // The TypedArray must be recycled once its values are read.
            typedArray.recycle();
        }
    }

}
