/*
 * A plain background-color span, kept as its own type for highlights.
 */
package com.brivario.teamslib.extension.markwon.hightlight.span;

import android.text.style.BackgroundColorSpan;

public class HighLightSpan extends BackgroundColorSpan {

    public HighLightSpan(int color) {
        super(color);
    }
}
