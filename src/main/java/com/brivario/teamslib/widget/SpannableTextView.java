/*
 * TextView that wraps all incoming text in a SpannableStringBuilder before passing it to the base
 * class, and turns null into an empty string. The String overload sends null or empty input to the
 * empty string and always asks for the SPANNABLE buffer type.
 */
package com.brivario.teamslib.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class SpannableTextView extends TextView {
    public SpannableTextView(Context context) {
        super(context);
    }

    public SpannableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpannableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null is replaced before it reaches the SpannableStringBuilder constructor.
        if (null == text){
            text = "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        float textSize = getTextSize();
        super.setText(builder, type);
    }

    /**
     * A String argument resolves to this overload, which is more specific than TextView's
     * CharSequence one; both branches end in the override above.
     */
    public void setText(String text){
        if (TextUtils.isEmpty(text)){
            setText("", BufferType.SPANNABLE);
        }else {
            setText(text, BufferType.SPANNABLE);
        }
    }
}
