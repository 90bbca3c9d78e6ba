package cn.rongcloud.rce.kit.ui.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A tappable stretch of text drawn in one colour without an underline. The text view needs a
 * movement method that delivers span clicks (LinkMovementMethod); a tap calls onSpanClick.
 */
public abstract class QMUITouchableSpan extends ClickableSpan {

    private final int textColor;

    public QMUITouchableSpan(int textColor) {
        this.textColor = textColor;
    }

    public abstract void onSpanClick(View widget);

    @Override
    public void onClick(@NonNull View widget) {
        onSpanClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(textColor);
        ds.setUnderlineText(false);
    }
}
