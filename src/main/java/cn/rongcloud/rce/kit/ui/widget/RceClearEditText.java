/*
 * Adds a clearText method to the XUI ClearEditText, which empties the field by setting an empty
 * string. The three constructors only pass their arguments through.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.xuexiang.xui.widget.edittext.ClearEditText;

public class RceClearEditText extends ClearEditText {
    public RceClearEditText(Context context) {
        super(context);
    }

    public RceClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RceClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void clearText() {
        setText("");
    }
}
