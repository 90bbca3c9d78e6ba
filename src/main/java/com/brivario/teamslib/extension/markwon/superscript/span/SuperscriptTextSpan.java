/*
 * Superscript span that also shrinks text before raising it, for example from 20 px to 14 px,
 * unless a fixed size was given.
 */
package com.brivario.teamslib.extension.markwon.superscript.span;

import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

/**
 * SuperscriptSpan修改版
 */
public class SuperscriptTextSpan extends SuperscriptSpan {

    /**
     * -1 selects 0.7 scaling; any other value is passed unchanged to setTextSize, in pixels.
     */
    private int fontSizeSp;

    public SuperscriptTextSpan() {
        fontSizeSp = -1;
    }

    public SuperscriptTextSpan(int fontSizeSp) {
        this.fontSizeSp = fontSizeSp;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        updateDrawState(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        float textSize = tp.getTextSize() * 0.7F;
        if (fontSizeSp != -1) {
            tp.setTextSize(fontSizeSp);
        } else {
            tp.setTextSize(textSize);
        }
        // Runs after resizing, so the raise uses the smaller font's ascent.
        super.updateDrawState(tp);
    }
}
