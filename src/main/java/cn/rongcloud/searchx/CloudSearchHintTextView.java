/*
 * Builds this view's text once, in every constructor: a prefix string, then a keyword coloured
 * blue, then an optional suffix. Only the keyword range carries the colour span.
 */
package cn.rongcloud.searchx;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import cn.rongcloud.contact.R;

public class CloudSearchHintTextView extends AppCompatTextView {
    public CloudSearchHintTextView(Context context) {
        super(context);
        init(context);
    }

    public CloudSearchHintTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CloudSearchHintTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        String hintPre = context.getString(R.string.rc_cloud_search_pre);
        String hintWord = context.getString(R.string.rc_cloud_search);
        String hintPreEnd = context.getString(R.string.rc_cloud_search_pre_end);


        StringBuilder sb = new StringBuilder(hintPre);
        // A space is added only after a non-empty prefix that does not already end in whitespace;
        // for example, prefix "Search" and keyword "cloud" give "Search cloud" with the span from
        // 7 to 12.
        if (hintPre.length() > 0 && !Character.isWhitespace(hintPre.charAt(hintPre.length() - 1))) {
            sb.append(' ');
        }
        int s = sb.length();
        sb.append(hintWord);
        int e = sb.length();
        // The suffix is trimmed and added after one space only when something is left, and the
        // exclusive span keeps it uncoloured.
        if (!TextUtils.isEmpty(hintPreEnd)) {
            String trimmedHintPreEnd = hintPreEnd.trim();
            if (trimmedHintPreEnd.length() > 0) {
                sb.append(' ');
                sb.append(trimmedHintPreEnd);
            }
        }
        SpannableString spannableString = new SpannableString(sb.toString());
        ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_change_text_blue));
        spannableString.setSpan(span, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // set it
        setText(spannableString);

    }
}
