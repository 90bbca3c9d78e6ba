/*
 * Text view that shows a string with one character range colored by a foreground span. The
 * four-argument method takes any color resource, while the three-argument overload always uses the
 * search highlight color resource.
 */
package cn.rongcloud.searchx.common;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import cn.rongcloud.contact.R;

public class StyledTextView extends AppCompatTextView {
    public StyledTextView(@NonNull Context context) {
        super(context);
    }

    public StyledTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Colors the half-open range [matchStart, matchEnd), for example "hello" with 1 and 3 colors
     * "el". Empty or null text returns at once, so the view keeps its previous text. If either
     * bound exceeds the length, the text is shown plain. If either bound is negative, no span is
     * set but the text is still shown.
     */
    public void setTextAndStyle(CharSequence text, @ColorRes int styleColor, int matchStart, int matchEnd) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Context context = getContext();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, styleColor));
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
        if (matchStart > text.length() || matchEnd > text.length()) {
            setText(text);
        } else {
            if (matchStart >= 0 && matchEnd >= 0) {
                spannableString.setSpan(colorSpan, matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            setText(spannableString);
        }
    }

    public void setTextAndStyle(CharSequence text, int matchStart, int matchEnd) {
        setTextAndStyle(text, R.color.qf_color_search_highlight, matchStart, matchEnd);
    }
}
