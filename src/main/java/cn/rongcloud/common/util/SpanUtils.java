/*
 * Builds styled text segment by segment: append closes the previous segment by attaching its
 * queued spans to that segment's range and then starts a new one, while the setters queue spans
 * for the current segment. create closes the last segment and, when a click span was queued, turns
 * on link movement on the TextView before setting the text.
 */
package cn.rongcloud.common.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 链式拼接带样式的文字：append 开始新的一段，其后的 setXxx 作用于这一段，create 把结果设置到 TextView。
 */
public final class SpanUtils {

    private final TextView textView;
    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    /**
     * Start offset of the current segment; it stays -1 until the first append, so setters called
     * before that are dropped on the next append or create.
     */
    private int segmentStart = -1;
    private final List<Object> pendingSpans = new ArrayList<>();
    private boolean hasClickSpan;

    private SpanUtils(TextView textView) {
        this.textView = textView;
    }

    public static SpanUtils with(TextView textView) {
        return new SpanUtils(textView);
    }

    public SpanUtils append(CharSequence text) {
        applyPending();
        // Example: after "ab" the next append("cd") starts at 2, and spans set after it cover 2 to
        // 4.
        segmentStart = builder.length();
        builder.append(text == null ? "" : text);
        return this;
    }

    public SpanUtils setForegroundColor(int color) {
        pendingSpans.add(new ForegroundColorSpan(color));
        return this;
    }

    /**
     * @param isSp true 时 size 以 sp 为单位，否则为 px
     */
    public SpanUtils setFontSize(int size, boolean isSp) {
        pendingSpans.add(new AbsoluteSizeSpan(size, isSp));
        return this;
    }

    public SpanUtils setBold() {
        pendingSpans.add(new StyleSpan(Typeface.BOLD));
        return this;
    }

    public SpanUtils setClickSpan(ClickableSpan clickSpan) {
        if (clickSpan != null) {
            pendingSpans.add(clickSpan);
            hasClickSpan = true;
        }
        return this;
    }

    public SpannableStringBuilder create() {
        applyPending();
        if (textView != null) {
            if (hasClickSpan) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                // Without LinkMovementMethod click spans receive no taps; the transparent
                // highlight hides the pressed-state colour.
                textView.setHighlightColor(android.graphics.Color.TRANSPARENT);
            }
            textView.setText(builder);
        }
        return builder;
    }

    private void applyPending() {
        if (segmentStart >= 0) {
            int end = builder.length();
            for (Object span : pendingSpans) {
                // EXCLUSIVE_EXCLUSIVE stops text appended later from taking on this segment's
                // style; a segment of empty text gets zero-width spans.
                builder.setSpan(span, segmentStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Clearing runs even with no open segment, which is what drops setters called before the
        // first append.
        pendingSpans.clear();
    }
}
