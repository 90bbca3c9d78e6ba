/*
 * Extends SwitchCompat and adds no behavior; each constructor passes its arguments straight to the
 * superclass.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * 开关按钮，行为同 SwitchCompat（setChecked / setOnCheckedChangeListener）。
 */
public class SwitchButton extends SwitchCompat {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
