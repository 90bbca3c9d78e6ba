package cn.rongcloud.rce.kit.ui.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A tappable part of a text, drawn in the given colour without an underline. Its TextView needs a
 * movement method (e.g. LinkMovementMethod) for taps to arrive.
 */
public abstract class QMUITouchableSpan extends ClickableSpan {

    private final int textColor;

    public QMUITouchableSpan(int textColor) {
        this.textColor = textColor;
    }

    public abstract void onSpanClick(View widget);

    @Override
    public final void onClick(@NonNull View widget) {
        onSpanClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(textColor);
        ds.setUnderlineText(false);
    }
}
