/*
 * Gives each highlighted run of Markdown a new HighLightSpan with one fixed RGB background;
 * configuration and render props are ignored, so every highlight looks the same.
 */
package com.brivario.teamslib.extension.markwon.hightlight;

import android.graphics.Color;

import com.brivario.teamslib.extension.markwon.hightlight.span.HighLightSpan;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

public class HighLightTextSpanFactory implements SpanFactory {

    @Override
    public Object getSpans( MarkwonConfiguration configuration, RenderProps props) {
        return new HighLightSpan(Color.rgb(249, 237, 166));
    }
}
