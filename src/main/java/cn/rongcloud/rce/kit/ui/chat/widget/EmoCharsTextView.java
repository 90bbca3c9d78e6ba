/*
 * Shows text that fits in at most two lines, with the first line drawn at 18sp and any wrapped
 * remainder at 14sp. setText first spans the whole string at 18sp and posts applyMultiLineStyles
 * 100 ms later. By then a Layout exists, so the method reads where line one ends and re-spans the
 * text at both sizes. onMeasure then corrects the height from the paint's line spacing, because
 * the spans make the default measurement unreliable. The final restyle goes through
 * updateTextWithoutCallback, which calls the superclass setText directly, so it does not post
 * another restyle.
 */
package cn.rongcloud.rce.kit.ui.chat.widget;

import android.content.Context;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 支持多行文本的自定义TextView，支持第一行文字放大，二行缩小
 */
public class EmoCharsTextView extends AppCompatTextView {

    private static final String TAG = "EmoCharsTextView";
    /**
     * Size in sp for the first rendered line, and for the whole text before the delayed restyle
     * runs.
     */
    private static final int FIRST_LINE_TEXT_SIZE_SP = 18;  // 第一行文字大小
    /**
     * Size in sp for everything after the first line break; onMeasure also uses the ratio 18/14 to
     * scale the second line's height.
     */
    private static final int SECOND_LINE_TEXT_SIZE_SP = 14; // 第二行文字大小

    public EmoCharsTextView(Context context) {
        super(context);
        init();
    }

    public EmoCharsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmoCharsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Only two lines are shown, so there is at most one "second line" to shrink. Any text past
        // it stays unseen, because no ellipsis is set.
        setMaxLines(2);
        setEllipsize(null);  // 特定属性设置，不要随便修改
        setIncludeFontPadding(false);  // 特定属性设置，不要随便修改
        setLineSpacing(0, 1);
        setPadding(getPaddingLeft(), getPaddingTop(),
                getPaddingRight(), getPaddingBottom());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Empty or null text is passed through unchanged: with no layout to inspect, no restyle is
        // posted.
        if (TextUtils.isEmpty(text)) {
            super.setText(text, type);
            return;
        }
        SpannableString spannableString = new SpannableString(text);
        // The whole text starts at the large size so the first layout already wraps at 18sp. The
        // line break that applyMultiLineStyles reads therefore matches the size the first line
        // keeps.
        spannableString.setSpan(new AbsoluteSizeSpan(spToPx(FIRST_LINE_TEXT_SIZE_SP)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.setText(spannableString, BufferType.SPANNABLE);
        // setText 之后，页面 measure 也需要一定时间，所以适当延时一定时间，待 measure 完成得到 layout 之后再更新文字样式
        postDelayed(this::applyMultiLineStyles, 100);
    }

    private void applyMultiLineStyles() {
        // Returns early if no layout or no lines exist yet, for example when the view was not laid
        // out within the delay.
        Layout layout = getLayout();
        if (layout == null || layout.getLineCount() == 0) {
            return;
        }
        CharSequence text = getText();
        // 检测文字是否换行
        boolean isTextWrapped = layout.getLineCount() > 1;
        // 设置文字的行
        int lineCount = layout.getLineCount();
        // 设置文字的转折点
        Log.d(TAG, "applyMultiLineStyles: layout.getLineEnd(0):" + layout.getLineEnd(0) + " text.length():" + text.length() + " lineCount:" + lineCount);
        // For a single line, the first-line range covers the whole text. For example, a
        // 10-character text that wraps after 6 characters gives firstLineEnd = 6: characters 0..6
        // get 18sp and 6..10 get 14sp.
        int firstLineEnd = isTextWrapped ? layout.getLineEnd(0) : text.length();
        // The size spans are cleared before new ones are added. Without that, the 18sp span added
        // in setText would still cover the second line and stack with the 14sp span.
        SpannableString spannableString = SpannableString.valueOf(text);
        // 清除所有已存在的字体大小样式
        clearExistingSizeSpans(spannableString);
        // 仅设置第一行
        if (firstLineEnd > 0) {
            spannableString.setSpan(
                    new AbsoluteSizeSpan(spToPx(FIRST_LINE_TEXT_SIZE_SP)),
                    0, firstLineEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        // 多行的情况下，设置第二行开始的文字
        if (isTextWrapped) {
            // Skips the second span when line one already ends at the end of the text, which would
            // leave an empty range.
            if (text.length() > firstLineEnd) {
                spannableString.setSpan(
                        new AbsoluteSizeSpan(spToPx(SECOND_LINE_TEXT_SIZE_SP)),
                        firstLineEnd, text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }
        // 应用最终样式
        updateTextWithoutCallback(spannableString);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass fixes the width; only the height is replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 高度预测
        // 获取当前字体绘制属性
        Paint paint = getPaint();
        if (paint == null) {
            return;
        }
        // 检查是否有文字换行
        Layout layout = getLayout();
        // With no layout yet, lineCount is 0 and the single-line branch is used.
        int lineCount = layout == null ? 0 : layout.getLineCount();
        int textHeight;
        if (lineCount <= 1) {
            // 计算测量高度：行高（最大字体高度） + 上下 padding + 额外补偿,
            // paddingBottom + Math.ceil(paint.getFontMetrics(null)一般为第一行字体高度，额外补偿用于弹性的补齐中或多或少的差异，当前值为该设计稿可使用值
            textHeight = (int) Math.ceil(paint.getFontMetrics(null)) + getPaddingTop() + getPaddingBottom() + dpToPx(4);
            setMeasuredDimension(getMeasuredWidth(), textHeight);
        } else {
            // 计算行数（最大字体高度） + textHeight(放大前为第一行文字高度) + (放大前为二行文字高度) + 上下 padding
            textHeight = (int) Math.ceil(
                    paint.getFontMetrics(null) + paint.getFontMetrics(null) * FIRST_LINE_TEXT_SIZE_SP / SECOND_LINE_TEXT_SIZE_SP
            ) + getPaddingTop() + getPaddingBottom();
            // In the multi-line case the height is only ever raised, never reduced, below what the
            // superclass measured.
            if (getMeasuredHeight() < textHeight) {
                setMeasuredDimension(getMeasuredWidth(), textHeight);
            }
        }
    }

    private boolean isTextWrapped(Layout layout, CharSequence text) {
        // 简单判断方式：检查是否有第二行，以及第二行的基线位置
        // 计算第一行的行高
        // 判断第二行是否存在且不属于首行
        Log.d(TAG, "isTextWrapped: layout.getLineTop(1):" + layout.getLineTop(1) + " layout.getLineBottom(0):" + layout.getLineBottom(0));
        if (layout != null && layout.getLineCount() > 1) {
            // 检查第二行是否存在，且基线位置不同
            boolean hasMultipleLines = layout.getLineBaseline(1) > layout.getLineBaseline(0) + 2;

            // 判断第一行是否被压缩（宽度接近布局宽度）
            boolean isFirstLineTruncated =
                    layout.getLineWidth(0) >= (getWidth() - getPaddingLeft() - getPaddingRight()) * 0.85f;

            return hasMultipleLines && isFirstLineTruncated;
        }
        return false;
    }

    /**
     * 清除所有已存在的 AbsoluteSizeSpan，避免多次设置导致的样式叠加
     */
    private void clearExistingSizeSpans(SpannableString spannableString) {
        // 获取所有 AbsoluteSizeSpan
        AbsoluteSizeSpan[] spans = spannableString.getSpans(
                0, spannableString.length(),
                AbsoluteSizeSpan.class
        );
        // 遍历移除所有已知的字体大小样式
        for (AbsoluteSizeSpan span : spans) {
            spannableString.removeSpan(span);
        }
    }

    /**
     * 更新文本而不触发回调
     */
    private void updateTextWithoutCallback(CharSequence text) {
        super.setText(text, BufferType.SPANNABLE);
    }

    /**
     * SP 转换为 PX
     */
    private int spToPx(float sp) {
        // scaledDensity includes the user's font scale. Adding 0.5 before truncating rounds to the
        // nearest pixel: 18sp at scale 2.0 gives 36.5, which becomes 36.
        final float scale = getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    /**
     * DP 转换为 PX
     */
    private int dpToPx(float dp) {
        // Uses density without the font scale, so the 4dp allowance does not grow with the text
        // size setting.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
